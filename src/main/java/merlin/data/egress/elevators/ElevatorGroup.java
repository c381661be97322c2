/*
 * Defines a geometric composite of Elevator elements whose membership test is a type filter shared
 * by every group, and which creates no named subgroups.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class ElevatorGroup extends GeomComposite<Elevator> {
    private static final long serialVersionUID = 112111235934383234L;
    /**
     * One static filter built from the Elevator class, shared by all instances.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{Elevator.class});

    public ElevatorGroup(String name) {
        super(name);
    }

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite newGroup(String name) {
        // Returns null rather than a new Composite.
        return null;
    }

}
