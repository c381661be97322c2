/*
 * Gives each kind of opening a priority and door and face flags; the constructor takes face before
 * door, so INTERNAL_DOOR has door true, face false.
 */
package merlin.io.inferno;

public enum InfernoType
{
	INTERNAL_DOOR(0, false, true),
	EXIT_DOOR(0, false, true),
	BOUNDARY(1, false, false),
	CONSTRICTION(2, false, false),
	STAIR(3, true, false),
	RAMP(3, true, false),
	OPEN(4, true, false),		//***Holes in ceilings or walls
	REMOVABLE(5, true, false);



	public final int priority;
	public final boolean door;
	public final boolean face;

	InfernoType(int prior, boolean face, boolean door)
	{
		this.priority = prior;
		this.door = door;
		this.face = face;
	}
}
