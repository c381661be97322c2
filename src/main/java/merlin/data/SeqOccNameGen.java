/*
 * Occupant name generator that hands out sequential names built from a prefix padded with leading
 * zeros.
 */
package merlin.data;

import merlin.data.egress.agents.IOccNameGen;

public class SeqOccNameGen extends SequentialNameGen implements IOccNameGen{

    static final long serialVersionUID= 1;
    public SeqOccNameGen(String prefix, int numLeadingZeros) {
        super(prefix, numLeadingZeros);
    }
    /**
     * doZoneOnly is not used; the name comes straight from the inherited sequential generator.
     */
    public String nextName(boolean doZoneOnly) {
        return super.nextName();
    }


}
