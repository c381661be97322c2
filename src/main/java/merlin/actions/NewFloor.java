package merlin.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewFloorDlg;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class NewFloor
extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(
        new NewFloor(), Intl.intl("New Floor..."));

    /** remembers whether components should be resorted onto a newly
     *  created floor; defaults to true */
    private boolean d_resortComps = true;

    @Override
    public void run(final MerlinApp ma, final MerlinData md)
    {
        // let the user specify the floor info in the dialog
        final ModelView mv = ma.getModelView();
        final NewFloorDlg dlg = new NewFloorDlg(ma.getMainFrame());

        // set default state.
        dlg.setAutoResort(d_resortComps);

        // set up listener for picking a point in the model view
        final ZPickListener pickListener = new ZPickListener()
        {
            final Set<UnitDouble> pickedHeights = 
                new HashSet<UnitDouble>();

            @Override
            public void pointPicked(
                IMerlinGeomSrc source, final UnitPoint3D point)
            {
                dlg.setFloorLoc(point.zu());
            }

            @Override
            public void stopPicking()
            {
                ;;;
            }
        };

        // when dialog is accepted, get results
        dlg.addDlgListener(new AbstractDlgListener()
        {
            @Override
            public void okPressed()
            {
                d_resortComps = dlg.getAutoResort();
                createFloorOp(null, md, dlg.getFloorLoc(), dlg.setActive(),
                        d_resortComps);
                mv.stopChoosingPoints();
            }


            @Override
            public void cancelPressed()
            {
                mv.stopChoosingPoints();
            }

            @Override
            public void closePressed()
            {
                mv.stopChoosingPoints();
            }
            
        });

        dlg.doModeless();
        md.ui(() ->{
            mv.startChoosingPoints(pickListener);
        });
    }
    
    private static void createFloorOp(
            Component src, final MerlinData md, 
            final UnitDouble loc, 
            final boolean setActive, final boolean resort)
    {
        UIHook.run(src, "NewFloor.createFloorOp", 
                new AMerlinOp(){
            @Override
            public void run(MerlinApp ma, MerlinData md)
            {
                md.beginWrite();
                try
                {
                    Undo.begin(Intl.intl("New Floor"));
                    createFloor(md,loc,setActive,resort);
                    Undo.end(md);
                }
                finally
                {
                    md.endWrite();
                }
            }
        },0);
    }
    
    public static Floor createFloor(final MerlinData md, 
            final UnitDouble loc, 
            final boolean setActive, final boolean resort)
    {
        Floor f = new Floor(loc);

        // add the floor and reorder 
        Undo.insertUndoEntry_restore(md, md.floors);
        md.floors.add(f);

        Undo.insertEntry(md, new ReorderGroupOp(
                md.floors, 
                new ArrayList<Floor>(md.floors.getMembers(Floor.class)),
                sortFloors(md)).perform(md.selection));
        
        // recalculate floor of components on previous floor
        if (resort)
        {
            resortEgressComponents(md,f);
        }
        
        // set active
        if (setActive)
        {
            SetActiveFloor.setActiveFloor2(md,f);
        }
        
        return f;
    }

    /**
     * sorts floors by elevation, in ascending order.
     * @param md the merlin data to read the floors getMembers from.
     * @return to list of sorted (ascending order) floors
     */
    private static List<Floor> sortFloors(final MerlinData md)
    {
        List<Floor> result = new ArrayList<Floor>(
                md.floors.getMembers(Floor.class));
        Collections.sort(result,new Comparator<Floor>(){
            public int compare(Floor f0,Floor f1)
            {
                return f0.getWorkingZ().compareTo(f1.getWorkingZ());
            }
        });
        return result;
    }
    
    private static void resortEgressComponents(
            final MerlinData md,
            final Floor f)
    {
        final Floor[] srf =  md.floors.getSurroundingFloors(
                f.getWorkingZ(),0.0);
                
        // the base floor 
        assert srf[0] == f;
        final Floor a = srf[1];
        
        // get planes bounding the new floor and the floor above it
        final Plane3d pa = getWorkingPlane(f,-1);
        final Plane3d pb = a != null ? getWorkingPlane(a,+1) : null;
        
        // create a hull to define the test shape.
        final ConvexHull hull = a != null ? 
                new ConvexHull(new Plane3d[] { pa, pb }) : 
                new ConvexHull(new Plane3d[] { pa });
                
        // get all the components in the region
        final List<IEgressComp> comps = new ArrayList<>();

        md.geomLocation.getLocator().find(
                (ITest) hull, new CollResult(
                        comps, IEgressComp.class),
                        true);

        // resort the components at the current floor
        FloorSortActions.resortComponents(
                md, 
                comps, 
                Arrays.asList(f));
    }
    
    private static Plane3d getWorkingPlane(final Floor f,final double dir)
    {
        final double MARGIN = 1e-6;
        double v = f.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
        double n = (-dir * v) + (dir * MARGIN);
        return new Plane3d(0, 0, dir, n);
    }
}
