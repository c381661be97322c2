package merlin.builders;

import java.awt.Component;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

import thunderheadeng.util.IResponder;

/**
 * support two point builders which allows user to specify two points in space and preview geometry
 */
public abstract class ATwoPointBuilder extends PlanarGeomBuilder {
	
	public static final Object P1_SET="ATwoPointBuilder.P1_SET";
	public static final Object P2_SET="ATwoPointBuilder.P2_SET";
	
	private Point2d d_p1=null;
	private Point2d d_p2=null;
    private boolean d_p1Committed=false,d_p2Committed=false;
    
    /**
     * @param responder - receives code messages from the builder
     */
    public ATwoPointBuilder(MerlinData data,IResponder<String> responder,WorkingPlane wp) {
    	
    	super(data,responder,wp);
    	reset();
    }
    
    /**
     * set the first point, optionally committing it
     */
    public void setP1(Point2d p1,boolean commit) {
        if(!lock())
            return;
        d_p1=new Point2d(p1);
        d_p1Committed=commit;
        firePropChanged(P1_SET);
        release();
    }
    
	public boolean commitP1(boolean commit) {
		if(d_p1==null)
			return false;
		d_p1Committed=commit;
        firePropChanged(P1_SET);
		return true;
	}
	
	public boolean isP1Committed() {
		return d_p1Committed;
	}
	
	public Point2d getP1() {
		return d_p1;
	}
	
    public void setP2(Point2d p2,boolean commit) {
        if(!lock())
            return;
        d_p2=new Point2d(p2);
        d_p2Committed=commit;
        firePropChanged(P2_SET);
        release();
    }

	public boolean commitP2(boolean commit) {
		if(d_p2==null)
			return false;
		d_p2Committed=commit;
        firePropChanged(P2_SET);
		return true;
	}

	public boolean isP2Committed() {
		return d_p2Committed;
	}
	
	public Point2d getP2() {
		return d_p2;
	}
	
	@Override
	/**
	 * true if we can begin a segment - neither point has been committed yet
	 */
	public boolean isReadyToBegin() {
		return !d_p1Committed&&!d_p2Committed;
	}

	public boolean isComplete() {
		return (d_p1Committed&&d_p2Committed);
	}
	
	/**
	 * true if we can finish segment - two points committed and distinct.
	 */
	public boolean canComplete() {
		return (d_p1Committed&&
				d_p2Committed&&
				!d_p2.equals(d_p1));
	}
    
    /**
     * true if we can cancel - we haven't finished a widget
     */
    public boolean canCancel() {
    	return !isComplete();
    }
	
    /**
     * complete the widget and add its geometry
     */
    public void complete(Component guiParent) {
    	assert(canComplete());
        super.addGeom(guiParent);
        reset();
        firePropChanged(COMPLETED); //do last
    }
	
    /**
     * reset to beginning
     */
    @Override
    protected void reset() {
    	d_p2=null;
    	d_p1=null;
    	d_p2Committed=false;
    	d_p1Committed=false;
    }
    
}
