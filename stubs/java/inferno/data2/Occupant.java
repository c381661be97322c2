/* Stand-in for the vendor's inferno simulator library (not available): an occupant's simulation input. */
package inferno.data2;

import inferno.data2.ai.IGoal;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;

public class Occupant implements Serializable, IIdentifiable {
    private static final long serialVersionUID = 1L;

    public int id = -1;
    public Tri tri;

    public String name;
    public String modelid;
    public List<IGoal> goal;
    public Point3d loc;
    public long rseed;
    public double priority;
    public Color3b visColor = new Color3b();
    public float radius = 0.2295f;
    public float height = 1.8f;
    public float maxVel = 1.19f;
    public float accelFactor = 1f;
    public float minSqueezeFactor = 0.7f;
    public float persistTime = 1f;
    public float collisionResponseTime = 1.5f;
    public float comfortDist = 0.08f;
    public float slowFactor = 0.1f;
    public float reacTime = 0.33f;
    public boolean reqAssistedBy;
    public boolean canUseStairs = true;
    public boolean obeyOnewayDoors = true;
    public boolean walkOnMovingTerrain = true;
    public double localQueueTimeFactor = 1d;
    public double localTravelTimeFactor = 1d;
    public double tailTimeFactor = 1d;
    public double currDoorFactor = 1d;
    public double distTravelledFactor;
    public byte outputTimeHistory;

    public Occupant(String name, String modelid, List<IGoal> goal, Point3d loc, Tri tri) {
        this.name = name;
        this.modelid = modelid;
        this.goal = goal;
        this.loc = loc;
        this.tri = tri;
    }

    @Override
    public int getId() {
        return id;
    }
}
