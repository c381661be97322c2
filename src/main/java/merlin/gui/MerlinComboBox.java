package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * This class differs from the generic GUI version in that it automatically listens for and responds to model updates. It also is specifically designed to handle Merlin objects
 */
public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T> implements IEventObserver{
	private final MerlinData d_data;
	private final Class<T> d_type;
	private Predicate<T> d_filter;
	private String d_nullName;
	private Comparator<T> d_sorter;
	private Semaphore d_updateLock= new Semaphore(1);
	
	public MerlinComboBox(MerlinData data, Class<T> type){
		this(data,type,Predicates.alwaysTrue());
	}
	
	public MerlinComboBox(MerlinData data, Class<T> type, Predicate<T> filt){
		d_data=data;
		d_type=type;
		d_filter=filt;
		d_nullName="";
		d_sorter = new DefComparator();
		data.getEvents().addObserver(this);
		
		//let the shared decorator render the list cells, falling back to an empty text
		setRenderer(new DefaultListCellRenderer(){
			@Override
			public Component getListCellRendererComponent(JList list,Object value, int index, boolean isSelected,boolean cellHasFocus){
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
if(!guiUtil.decorateCellRenderer(data, value, this, isSelected, cellHasFocus)) setText("");				
				return this;
			}
		});
		updateEntries();
	}
	
	public Semaphore getUpdateLock(){return d_updateLock;}
	
	public void setFilter(Predicate<T> filt){
		d_filter=filt;
		updateEntries();
	}
	
	/**
	 * Sets the name used when null is selected.
	 * @param nullName
	 */
	public void setNullName(String nullName){
		d_nullName=nullName;
		//ensure any change is visible
		repaint();
	}
	
	public void setSorter(Comparator<T> sorter){
		d_sorter=sorter;
		updateEntries();
	}
	
	protected String getName(MerlinData data, Object o){
		if(!(o instanceof IMerlinObj)) return o==null?"":o.toString();
		
		//get the entry point
		IMerlinObj obj=(IMerlinObj)o;
		return EntryPointFactory.get(obj).tvEntryPoint.getName(data, obj);
	}
	
	protected List<T> getItems(MerlinData data){
		List<T> entries= new ArrayList<>();

		//if the data is a material, return all of them
		if(d_type.equals(Material.class)) entries.addAll(theUtil.filter(data.materials.flatten(Material.class),d_type,d_filter));

		else //look through all of the various egress objects
			for(IMerlinObj obj:d_data.getChildren())
				if(obj instanceof Composite)
					entries.addAll(theUtil.filter(((Composite)obj).getDeepMembers(d_type),d_filter));

		//sort the list
		Collections.sort(entries, d_sorter);
		return entries;
	}
	
	private void updateEntries(){
		//gather the current selected entry
		IMerlinObj prevObj=(IMerlinObj) getSelectedItem();

		//update the list of items and set the previous object as the choice again
		List<T> entry=getItems(d_data);
		setItems(entry);
		if(entry.contains(prevObj)) setSelectedItem(prevObj);
		//if it has objects, set the first one as the default
		else if(!entry.isEmpty()) setSelectedIndex(0);
	}
	
	@Override 
	public void update(Events events){
		//quit if an update is currently taking place
		if(!d_updateLock.tryAcquire()) return;
		
		try{
		//if items were added or removed to this list, its members must be changed
		IEventRecord er=events.getEvents(d_type, new Class<?>[]{});
		if(!er.getAddedObjs().isEmpty() || !er.getRemovedObjs().isEmpty()) updateEntries();
		//if the changes occurred that just adjust fields that are displayed update again
		else if(er.hasChangedObjs()) repaint();
		}finally{
			d_updateLock.release();
		}
	}
	
	private class DefComparator implements Comparator<T>{
		@Override
		public int compare(T first, T second) {
			String name1=getName(MerlinApp.getApp().getData(), first);
			String name2=getName(MerlinApp.getApp().getData(), second);
			return name1.compareToIgnoreCase(name2);
		}
	}
}
