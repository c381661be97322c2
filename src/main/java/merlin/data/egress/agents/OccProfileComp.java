package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class OccProfileComp extends Composite<OccProfile>
{
  //////////
  // CONSTANTS

  static final long serialVersionUID = 1L;

  private static final Predicate<ICompElement> s_filter = new TypeFilter(OccProfile.class);

  //////////
  // CONSTRUCTOR

  public OccProfileComp()
  {
    super(Intl.intl("Profiles"));
    addDefault();
  }

  //////////
  // COMPOSITE

  @Override
  public Predicate<ICompElement> getFilter()
  {
    return s_filter;
  }

  @Override
  public Composite newGroup(String s)
  {
    return null;
  }

  //////////
  // INTERFACE

  public void addDefault()
  {
    OccProfile prof = new OccProfile();
    prof.setProperty(OccProfile.PROP_NAME, Intl.intl("Default"));
    // Default Profile uses system defaults
    add(prof);
  }
  
  public void restoreFrom(OccProfileComp value)
  {
    super.restoreFrom(value);
    
    // Always keep at least one profile.
    if (this.isEmpty())
    {
      addDefault();
    }
  }
  
  /**
   * Allows solver to treat this composite as if it were a single object and 
   * reset it.
   */
  public void reset()
  {
    super.pauseUpdates();
    clear();
    addDefault();
    super.resumeUpdates();
  }
}
