/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): how a tool snaps: not at all, to anything, to filtered candidates, or to filtered candidates not hidden by anything else. */
package thunderheadeng.scene3d.navtools;

public enum SnapMode {
    NONE, ANY, FILTERED_ONE_PASS, FILTERED_TWO_PASS
}
