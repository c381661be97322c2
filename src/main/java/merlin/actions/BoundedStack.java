/*
 * Stack holding at most szMax items: a push at capacity discards the bottom, oldest item. The
 * backing Vector is exposed bottom-to-top as a read-only view.
 */
package merlin.actions;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class BoundedStack<T> {

	private List<T> d_items = new Vector<T>();
	private int d_szMax;
	
	public BoundedStack(int szMax) {
		
		d_szMax = szMax;
	}
	
	public int size() {
		
		return d_items.size();
	}

	public List<T> toList() {
		return Collections.unmodifiableList(d_items);
	}
	
	public void clear() {
		
		d_items.clear();
	}
	
	/**
	 * The top is the list's last element. Popping or peeking an empty stack throws from the
	 * Vector.
	 */
	public T pop() {
		
		T result = d_items.remove(size()-1);
		
		return result;
	}

	public T peek() {
		
		return d_items.get(size()-1);
	}
	
	public void push(T newItem) {
		
		//If at capacity, remove bottom item from stack.
		if (size()+1 > d_szMax) {

			d_items.remove(0);
		}
		
		d_items.add(newItem);
	}
	
	@Override
	public String toString() {
		
		String result = d_items.toString();
		
		return result;
	}
}
