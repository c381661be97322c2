/*
 * Generates names as a prefix followed by a zero-padded counter, which nextName advances before
 * formatting, so the first name uses 1.
 */
package merlin.data;

public class SequentialNameGen implements INameGenerator {
	
	
	
	static final long serialVersionUID = 1; 
	
	
    private final String d_formatStr;

    private int d_index = 0;



    public SequentialNameGen(String prefix, final int numLeadingZeros) {
    	// append "%0Nd" to the prefix and use that as the format string
    	this.d_formatStr =  prefix + "%0" + numLeadingZeros + "d";
    }



    public String nextName() {
        d_index++;
        return getCurrentName();
    }



    public String getCurrentName() {
        // Example: prefix "P" and width 3 give "P002" after two nextName calls.
        return String.format(d_formatStr, d_index);
    }



    public void reset() {
        d_index = 0;
    }
    

    
}
