/*
 * Object stream for saving a model: the constructor writes a header of two version integers and a
 * build-level string, and writeModel then serializes a MerlinData after it. It also keeps a
 * property set that callers can set, remove and read.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class MerlinOOS extends ObjectOutputStream implements IPropertySet
{
	private final PropertySet d_props = new PropertySet();


	public MerlinOOS(OutputStream out) throws IOException
	{
		super(out);

		// The header goes out before any object, so a reader must consume these three items first.
		writeInt(MerlinIO.Version.curr().num);
		writeInt(MerlinIO.TECI_VERSION);

		writeObject("2014.2.0818"); //Build Level
	}


	public boolean writeModel(MerlinData data) throws IOException
	{
		writeObject(data);

		return true;
	}


	@Override
	public <T> void set(Prop<T> prop, T object)
	{
		d_props.set(prop, object);
	}

	public <T> void remove(Prop<T> prop)
	{
		d_props.remove(prop);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}
}
