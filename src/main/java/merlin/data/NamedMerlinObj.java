/*
 * Model object that carries a single editable name; renaming fires the inherited change event, and
 * property equality compares names only.
 */
package merlin.data;

public class NamedMerlinObj extends AMerlinObj implements INamed {

    static final long serialVersionUID = 1L;

    public static final Object NAME = "NamedMerlinObj.NAME";

    private String d_name;



    /**
     * Default name is the empty string, not null.
     */
    public NamedMerlinObj() {
        this("");
    }



    public NamedMerlinObj(String name) {
        d_name = name;
    }



    /**
     * Equal when the other object is a NamedMerlinObj or subclass with an equal name; no other
     * inherited state is compared.
     */
    public boolean propEquals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof NamedMerlinObj))
            return false;
        NamedMerlinObj that = (NamedMerlinObj) other;
        return this.getName().equals(that.getName());
    }



    public String getName() {
        return d_name;
    }



    public String getSetName() {
        return d_name;
    }



    public void setName(String name) {
        d_name = name;
        changedEvt();
    }



    @Override
    public String toString() {
        return super.toString() + ": " + d_name;
    }
}
