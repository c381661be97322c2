/*
 * Top-level container for elevators: a named geometry composite that accepts only Elevator and
 * ElevatorGroup elements, creates ElevatorGroup for new groups, and holds the sequential name
 * generator for new elevators. clear resets that generator, and restoreFrom takes the original's
 * generator.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.SequentialNameGen;

import thunderheadeng.util.TypeFilter;

public class ElevatorRoot extends GeomComposite<Elevator> {
    private static final long serialVersionUID = 342354923948723948L;

    private INameGenerator d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);

    /**
     * Matches the same two types that add accepts.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{Elevator.class, ElevatorGroup.class});

    public ElevatorRoot() {
        super(Intl.intl("Elevators"));
    }

    //older serialized data may lack the name generator
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        if (d_nameGen == null) {
            // Rebuilds the generator with the same settings as the field initializer.
            d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);
        }
    }

    public INameGenerator getNameGen() {
        return d_nameGen;
    }

    @Override
    public void restoreFrom(Object o) {
        if (!(o instanceof ElevatorRoot)) {
            return;
        }

        ElevatorRoot orig = (ElevatorRoot) o;
        pauseUpdates();

        super.restoreFrom(o);
        // Shares the snapshot's generator object rather than copying it.
        d_nameGen = orig.d_nameGen;

        resumeUpdates();
    }

    @Override
    public void clear() {
        // Resets the generator so elevator names start over after clearing.
        d_nameGen.reset();
        super.clear();
    }

    @Override
    public void add(ICompElement e) {
        //only store suited components
        if (!(e instanceof Elevator) && !(e instanceof ElevatorGroup)) {
            // Elements of any other type are dropped silently.
            return;
        }

        super.add(e);
    }

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite newGroup(String name) {
        return new ElevatorGroup(name);
    }
}
