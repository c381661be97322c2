/*
 * Converts a PyroSim data store into Merlin materials and display geometry. The constructor turns
 * every surface into a material first, and face props later look those materials up by surface.
 * convertGrids merges the grid boxes into one model, drops non-floor boundaries, cuts out open
 * vents, and triangulates each grid's remaining faces. convertObjects walks the object tree and
 * sends obstructions and closed vents through toGeomObjs. toGeomObjs dispatches on geometry type
 * and shares a one-element primitive counter, so each nested piece reads its props and texture
 * coordinates at the right offset. Converted points are shared through an identity map, and equal
 * props are pooled.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.data.material.PlanarCoordMapper;

import org.jscience.physics.units.SI;

import pyroloader.IPyroDataStore;
import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroPoint2d;
import pyroloader.PyroPoint3d;
import pyroloader.PyroTexture;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.TransformedGeom;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.ByteArrayStreamSrc;
import thunderheadeng.io.streamsrc.DecryptStreamSrc;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.IUVObj;
import thunderheadeng.scene3d.geom.IUVPrim;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.geom.UVBuilder;
import thunderheadeng.scene3d.geom.UVEmpty;
import thunderheadeng.scene3d.geom.UVMesh;
import thunderheadeng.scene3d.geom.UVPoly;
import thunderheadeng.scene3d.geom.UVUniform;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class PyroGeomConverter {
	//= surface name that marks a vent as open
	private static final String OPEN_NAME = "OPEN";
	
	private final IPyroDataStore d_data;
	/**
	 * Keyed by object identity, not by coordinates: one PyroPoint3d instance used by several
	 * geometries maps to a single Point3d, while two distinct instances with equal coordinates
	 * each get their own.
	 */
	private final Map<PyroPoint3d, Point3d> d_pointMap = new IdentityHashMap<>();
	/**
	 * Filled once in the constructor; a LinkedHashMap keeps surface order, so getMaterials lists
	 * materials in the order the data store gave the surfaces.
	 */
	private final Map<IPyroSurface, Material> d_matMap;
	private final Collection<IPyroGeomSrc> d_geomObjs;
	
	/** Hash pool of converted prims props to avoid duplicate object allocation. */
	private final HashPool<IPrimProps> propsPool = new HashPool<>();
	/**
	 * Texture mapper given to grid faces that carry props, planar with its origin at zero.
	 */
	private static final PlanarCoordMapper s_defUVMapper = new PlanarCoordMapper(new Point3d(0, 0, 0));
	/**
	 * Fallback props: white, default stipple, no material. Used when a source has no props or when
	 * no props pool is passed.
	 */
	private static IPropsSrc s_defProps = new UniformProps(
			new IPrimProps.GenericProps(
					Color.WHITE, null, 1.0, IPrimProps.DEF_STIPPLE, 1.0, 0));
	
	public PyroGeomConverter(ImportOptions options, IPyroDataStore data){
		d_data = data;
		// Materials must exist before any geometry is converted, because face props resolve their
		// material through d_matMap.
		d_matMap = convertMaterials(options.getMaterialCache(), data.getSurfaces());
		d_geomObjs = data.getGeomObjs();
	}
	
	public Collection<Material> getMaterials(){
		// Returns the map's value view rather than a copy, in surface order.
		return d_matMap.values();
	}
	
	/**
	 * Memoized conversion: the first request creates the Point3d, and later requests for the same
	 * instance return that same object.
	 */
	private Point3d getPoint(PyroPoint3d pointObj){
		Point3d value = d_pointMap.get(pointObj);
		if(value == null){
			value = convert(pointObj);
			d_pointMap.put(pointObj, value);
		}
		return value;
	}
	private Point3d[] getPoints(PyroPoint3d[] pointObjs){
		Point3d[] value = new Point3d[pointObjs.length];
		for(int i = 0; i < value.length; i++){
			value[i] = getPoint(pointObjs[i]);
		}
		return value;
	}
	
	private static AABox getBounds(IPyroGeom geom){
		PyroPoint3d[] bounds = geom.getBoundingBox();
		return new AABox(convert(bounds[0]), convert(bounds[1]));
	}
	/**
	 * Unlike getPoint, this creates a new Point3d on every call and caches nothing.
	 */
	private static Point3d convert(PyroPoint3d pt)
	{
		return new Point3d(pt.x, pt.y, pt.z);
	}
	
	/** @return an array of geometry types that are known to be supported. */
	public static int[] getSupportedPyroGeomTypes(){
		return new int[]{
				4,
				1,
				3,
				7,
				5,
				6,
				2,
		};
	}
	
	/**
	 * The bounds list is filled in the same order as grids, so index gridNo in getGridFaces
	 * matches grids.get(gridNo). Grids with no faces left, or whose faces all fail to triangulate,
	 * add nothing to the result.
	 */
	public List<ICompElement> convertGrids(){
		List<IPyroGeomSrc> openVents = getOpenVents();
		List<IPyroGeomSrc> grids = getGrids();
		List<AABox> bounds = new ArrayList<>(grids.size());
		for(IPyroGeomSrc obj : grids){
			IPyroGeom geom = obj.getGeom();
			assert geom.getType() == 4;
			PyroPoint3d[] corners = geom.getCorners();
			// The two corners are passed through getPoint, so grids that share a corner instance
			// also share its Point3d.
			bounds.add(new AABox(getPoint(corners[0]), getPoint(corners[1])));
		}
		// The steps run in a fixed order: merge all boxes, delete non-floor boundaries, then
		// subtract open vents from what remains.
		Model model = PyroUtil.mergeGrids(bounds);
		PyroUtil.deleteNonFloorBoundaries(model);
		subtractOpenVents(model, openVents);
		//= convert the model to a list of polygonal grid elements
		List<ICompElement> rv = new ArrayList<>(grids.size());
		for(int gridNo = 0; gridNo < bounds.size(); gridNo++){
			List<Face> faces = PyroUtil.getGridFaces(model, gridNo);
			if(faces.isEmpty())
				continue;
			IPyroGeomSrc obj = grids.get(gridNo);
			GeomComposite<ICompElement> rvGrid = new GeomComposite<>(obj.getName());
			// Computed once per grid and shared by every face mesh that grid produces.
			Pair<IPrimProps, IUVPrim> meta = getGridMeta(obj, propsPool);
			
			// Counts only faces that triangulate. For faces A, B (which fails) and C, the names
			// come out as "face 1" and "face 2", with no gap.
			int faceIdx = 1;
			for(Face face : faces){
				Triangulation tri = face.triangulate(0);
				if(tri == null)
					continue;
				IGeom geom = new Mesh(tri.verts, tri.tris, (byte) 2);
				rvGrid.add(new ImportedGeom(
						String.format(Intl.intl("%s face %d"), obj.getName(), faceIdx++),
						new DisplayGeom(geom, new UVUniform(meta.v2), new UniformProps(meta.v1))));
			}
			if(!rvGrid.isEmpty()){
				rv.add(rvGrid);
			}
		}
		return rv;
	}

	/** Subtract the given open vents from the given model.*/
	private void subtractOpenVents(Model model, List<IPyroGeomSrc> openVents) {
		//= add all of the open polygons to the model
		for(IPyroGeomSrc obj : openVents){
			// A null pool makes toGeomObjs use the default props; only the geometry is kept here.
			IGeom geom = toGeomObjs(obj, null).geom;
			for(IFace face : (List<IFace>) (List) GeomUtil.explode(geom, IFace.class)){
				// Vent faces are tagged with group Integer.MAX_VALUE so the loop below can collect
				// them together.
				merlin.geom.GeomUtil.addFaceToModel(face, model, Integer.MAX_VALUE);
			}
		}
		//= delete all of the faces belonging to the open group
		for(Face face : (Collection<Face>) (Collection) model.getGroup(Integer.MAX_VALUE, true, false, false).faces){
			// Deletes every face in that group, removing the areas the open vents cover.
			model.deleteFace(face, true, true);
		}
	}

	/** @return the props and texture mapping to use for the given grid geometry object source.*/
	private Pair<IPrimProps, IUVPrim> getGridMeta(
			IPyroGeomSrc src,
			HashPool<IPrimProps> propsPool)
	{
		IPyroPrimProps[] props = src.getPrimProps();
		// With no props, the grid gets the default white props and no texture mapping. Otherwise
		// only the first prop is used, as face props, together with the planar mapper.
		if (props.length == 0)
			return new Pair<>(s_defProps.get(0), UVEmpty.PRIM);
		IPrimProps primProps = propsPool.getExisting(convertPrimProps(props[0], 2));
		return new Pair<>(primProps, s_defUVMapper);
	}
	
	/** Filter a flat list of geom objects to a list
	 * of objects that pass the given tester. Handles children
	 * of group objects.*/
	public static List<IPyroGeomSrc> filterObjs(Collection<IPyroGeomSrc> objs, Predicate<IPyroGeomSrc> tester){
		// Group objects (type 1) are never tested or returned themselves; their children are
		// searched at any depth and the matches are appended in tree order.
		List<IPyroGeomSrc> rv = new ArrayList<>();
		filterObjs(objs, tester, rv);
		return rv;
	}
	private static void filterObjs(
			Collection<IPyroGeomSrc> objs,
			Predicate<IPyroGeomSrc> tester,
			List<IPyroGeomSrc> out)
	{
		for(IPyroGeomSrc obj : objs){
			if(obj.getType() == 1){
				filterObjs(obj.getChildren(), tester, out);
			}else if(tester.test(obj)){
				out.add(obj);
			}
		}
	}

	/** Convert PyroSim surface properties to material objects. */
	protected static Map<IPyroSurface, Material> convertMaterials(
			MaterialCache matCache,
			Collection<IPyroSurface> surfs)
	{
		Map<IPyroSurface, Material> rv = new LinkedHashMap<>();
		// One material per surface, built from the diffuse colour, an optional repeated diffuse
		// texture, and the mapping size in metres.
		for(IPyroSurface surface : surfs){
			MatAttrs attrs = new MatAttrs();
			attrs.setColor(MatChannel.DIFFUSE, surface.getColor());
			PyroTexture tex = surface.getDiffuseTexture();
			if(tex != null){
				Image img = getImage(tex.filename, tex.data);
				// The texture is set only if an image could be obtained; otherwise the material
				// keeps just its colour.
				if(img != null){
					attrs.setTexture(MatChannel.DIFFUSE, Texture.repeated(img));
				}
			}
			double[] mappingDims = surface.getDimensions();
			if(mappingDims == null){
				// Missing dimensions default to 1 m by 1 m. Otherwise entries 0 and 1 become the U
				// and V mapping sizes.
				mappingDims = new double[]{1.0, 1.0};
			}
			UnitDouble mappingU = new UnitDouble(mappingDims[0], SI.METER);
			UnitDouble mappingV = new UnitDouble(mappingDims[1], SI.METER);
			Material material = new Material(
					surface.getName(),
					attrs,
					mappingU,
					mappingV);
			// The map stores whatever matCache.add returns, not necessarily the material built
			// just above.
			material = matCache.add(material);
			rv.put(surface, material);
		}
		return rv;
	}

	/** Convert the PyroSim image data to an image, falling back to the image manager. */
	private static Image getImage(String filename, byte[] data){
		// Embedded data is loaded first. It is returned if no file exists at filename, or if the
		// file on disk differs from it. When the disk file matches, or an IOException occurs,
		// control falls through to ImageManager. Null data goes straight to ImageManager.
		if(data != null){
			try{
				Image img = Image.load(filename, new DecryptStreamSrc(new ByteArrayStreamSrc(data)));
				assert img != null;
				if(!new File(filename).exists())
					return img;
				Image disk = Image.loadUnchecked(filename, FileSystem.INSTANCE.getStreamSrc(filename, 3));
				if(!img.pseudoEquals(disk))
					return img;
			}catch(IOException x){
				x.printStackTrace();
			}
		}
		return ImageManager.getImage(filename, 3, 0);
	}
	
	/*==========================================================================
	 * 
	 * METADATA
	 * 
	 */
	
	public List<IPyroGeomSrc> getGrids(){
		// Type 5 objects found anywhere below groups; these are the grids that convertGrids
		// expects.
		return filterObjs(d_geomObjs, new Predicate<IPyroGeomSrc>(){
			@Override
			public boolean test(IPyroGeomSrc obj) {
				return obj.getType() == 5;
			}
		});
	}
	
	/**
	 * Collects open vents from the whole tree; convertGrids subtracts them from the grid model,
	 * and convertObjects skips them.
	 */
	public List<IPyroGeomSrc> getOpenVents(){
		return filterObjs(d_geomObjs, new Predicate<IPyroGeomSrc>(){
			@Override
			public boolean test(IPyroGeomSrc obj) {
				return isOpenVent(obj);
			}
		});
	}
	
	/**
	 * Filters the collection passed in rather than d_geomObjs, still flattening groups.
	 */
	public List<IPyroGeomSrc> getObstructions(Collection<IPyroGeomSrc> possibleObs){
		return filterObjs(possibleObs, new Predicate<IPyroGeomSrc>(){
			@Override
			public boolean test(IPyroGeomSrc obj) {
				return obj.getType() == 3;
			}
		});
	}
	
	public static boolean isHole(IPyroGeomSrc obj){
		return obj.getType() == 4;
	}
	
	/**
	 * Open means a type 2 object whose first surface is named exactly "OPEN" (case-sensitive).
	 * Surfaces after the first are ignored, and a null or empty surface array means not open.
	 */
	public static boolean isOpenVent(IPyroGeomSrc obj){
		if(obj.getType() != 2){
			return false;
		}
		IPyroSurface[] surfs = obj.getSurfaces();
		if(surfs == null || surfs.length == 0 || !surfs[0].getName().equals(OPEN_NAME)){
			return false;
		}
		return true;
	}
	
	/*==========================================================================
	 * 
	 * GEOMETRY
	 * 
	 */
	
	public ICompElement convertObjects(String name){
		return convertObjects(name, d_geomObjs);
	}
	/**
	 * Groups become nested composites named after the group and are added even when empty. Only
	 * obstructions and non-open vents are converted. Objects whose geometry turns out empty are
	 * dropped, and all other types are skipped.
	 */
	private ICompElement convertObjects(
			String name,
			Collection<IPyroGeomSrc> srcs)
	{
		GeomComposite<ICompElement> rv = new GeomComposite<>(name);
		for(IPyroGeomSrc src : srcs){
			int type = src.getType();
			if(type == 1){
				rv.add(convertObjects(src.getName(), src.getChildren()));
				continue;
			}
			if(type == 3 || (type == 2 && !isOpenVent(src))){
				DisplayGeom disp = toGeomObjs(src, propsPool);
				if(GeomUtil.isEmpty(disp.geom))
					continue;
				rv.add(new ImportedGeom(src.getName(), disp));
				continue;
			}
		}
		return rv;
	}

	/**
	 * A box counts as six face primitives. Props and UVs are read at indices pPrimNum[0] through
	 * pPrimNum[0]+5, and kind 2 selects face props.
	 */
	private DisplayGeom convertAABox(
			IPyroGeom geom,
			IPyroPrimProps[] props,
			IPyroGeomSrc.TexCoords texCoords,
			int[] pPrimNum,
			HashPool<IPrimProps> propsPool)
	{
		PyroPoint3d[] verts = geom.getCorners();
		AABoxGeom graphics = new AABoxGeom(
				getPoint(verts[0]), getPoint(verts[1]),
				0);
		IPropsSrc primProps = convertPrimProps(propsPool, props, pPrimNum[0], 6, 2);
		IUVObj texuv = getUVMesh(texCoords, (byte) 3, pPrimNum[0], 6);
		// Advances the shared counter so the next sibling geometry reads its props and UVs after
		// these six.
		pPrimNum[0] += 6;
		return new DisplayGeom(graphics, texuv, primProps);
	}
	
	private static IUVObj getUVMesh(
			IPyroGeomSrc.TexCoords texCoords,
			byte type,
			int pPrimNum,
			int nPrims)
	{
		// If no primitive in the range has UV indices, no UV mesh is built and an empty UV object
		// is returned.
		boolean hasCoords = false;
		for(int primIdx = pPrimNum; primIdx < pPrimNum + nPrims; primIdx++){
			if(texCoords.uvPrims[primIdx] != null){
				hasCoords = true;
				break;
			}
		}
		if(!hasCoords)
			return UVEmpty.OBJ;
		
		// UV points are deduplicated by value and numbered in first-seen order. Triangles
		// (0,0),(1,0),(1,1) and (0,0),(1,1),(0,1) give four points and the indices 0,1,2,0,2,3.
		Map<Point2d, Integer> uvVerts = new LinkedHashMap<>();
		int elemVerts = Mesh.getNumVertsPerElement(type);
		int[] indices = new int[elemVerts * nPrims];
		int cIndex = 0;
		for(int primIdx = pPrimNum; primIdx < pPrimNum + nPrims; primIdx++){
			int[] prim = texCoords.uvPrims[primIdx];
			if(prim == null){
				// A primitive without UVs still fills its slots, with index 0, so later primitives
				// stay at the correct offset in indices.
				Arrays.fill(indices, cIndex, cIndex + elemVerts, 0);
				cIndex += elemVerts;
				continue;
			}
			assert prim.length == elemVerts;
			for(int pIdx = 0; pIdx < elemVerts; pIdx++){
				PyroPoint2d coord = texCoords.uv[prim[pIdx]];
				Point2d pt = new Point2d(coord.x, coord.y);
				Integer idx = uvVerts.get(pt);
				if(idx == null){
					idx = uvVerts.size();
					uvVerts.put(pt, idx);
				}
				indices[cIndex++] = idx;
			}
		}
		
		return new UVMesh(
				theUtil.toArray(uvVerts.keySet(), Point2d.class), indices, type);
	}
	/**
	 * A polygon uses one primitive's UV index list; a null list yields an empty UV object.
	 */
	private static IUVObj getUVPoly(IPyroGeomSrc.TexCoords texCoords, IPolygon poly, int primIdx){
		int[] indices = texCoords.uvPrims[primIdx];
		if(indices == null)
			return UVEmpty.OBJ;
		Point2d[] texUV = new Point2d[indices.length];
		for(int i = 0; i < indices.length; i++){
			PyroPoint2d pt = texCoords.uv[indices[i]];
			texUV[i] = new Point2d(pt.x, pt.y);
		}
		return new UVUniform(new UVPoly(texUV));
	}

	/** Convert an array of PyroSim props to an aggregated Merlin props source.
	 * @param kind Any of the {@link IPrimProps} geometric primitive kinds.*/
	private IPropsSrc convertPrimProps(
			HashPool<IPrimProps> propsPool,
			IPyroPrimProps[] props,
			int offset,
			int count,
			int kind)
	{
		// A null pool or an empty props array gives the shared default props. Indices past the end
		// of the array are clamped to the last prop: with 2 props, offset 1 and count 6, prop 1 is
		// used all six times.
		if (propsPool != null && props.length > 0) {
			PropsBuilder prims = new PropsBuilder();
			for (int i = 0; i < count; i++) {
				IPyroPrimProps p = props[Math.min(props.length - 1, i + offset)];
				prims.add(propsPool.getExisting(convertPrimProps(p, kind)));
			}
			return prims.finalizeProps();
		}else{
			return s_defProps;
		}
	}

	/** Convert the given props to one of the Merlin primitive props
	 * kinds.
	 *@param kind Any of the {@link IPrimProps} geometric primitive kinds.
	 */
	private IPrimProps convertPrimProps(IPyroPrimProps props, int kind) {
		// Kind 0 gives vertex props and kind 1 gives edge props; any other kind gives face props.
		// The face material is null when the prop has no surface or that surface is not in
		// d_matMap.
		switch(kind) {
		case 0:
			return new IPrimProps.Vertex(props.getColor(), props.getPointSize());
		case 1:
			return new IPrimProps.Edge(props.getColor(), props.getEdgeWidth(),
					props.getEdgeStipple(), 0);
		default: {
			IPyroSurface pySurf = props.getMaterial();
			IMaterial mat = pySurf != null ? d_matMap.get(pySurf) : null;
			return new IPrimProps.Face(props.getColor(), mat, 0);
		}
		}
	}
	
	private DisplayGeom convertPolygon(
			IPyroGeom geom,
			IPyroPrimProps[] props,
			IPyroGeomSrc.TexCoords texCoords,
			int[] pPrimNum,
			HashPool<IPrimProps> propsPool)
	{
		PyroPoint3d[][] verts = geom.getLoops();
		// With no loops, or a first loop of fewer than three points, the result is empty and the
		// counter is not advanced.
		if(verts.length == 0)
			return DisplayGeom.EMPTY;
		if(verts[0].length < 3)
			return DisplayGeom.EMPTY;
		Point3d[][] newVerts = new Point3d[verts.length][];
		for(int i = 0; i < verts.length; i++){
			newVerts[i]  = getPoints(verts[i]);
		}
		IPolygon graphics = PolyUtil.newPoly(newVerts);
		// A polygon counts as one face primitive at the current counter position.
		IPropsSrc primProps = convertPrimProps(propsPool, props, pPrimNum[0], 1, 2);
		IUVObj texuv = getUVPoly(texCoords, graphics, pPrimNum[0]);
		pPrimNum[0] += 1;
		return new DisplayGeom(graphics, texuv, primProps);
	}

	private DisplayGeom convertTransformedGeom(
			IPyroGeom geom,
			IPyroPrimProps[] props,
			IPyroGeomSrc.TexCoords texCoords,
			int[] pPrimNum,
			HashPool<IPrimProps> propsPool)
	{
		// The child is converted with the same counter, so it consumes its own primitives. The
		// transform applies only to the geometry, while the child's UVs and props pass through
		// unchanged.
		DisplayGeom child = toGeomObjs(geom.getBaseGeom(), props, texCoords, pPrimNum, propsPool);
		Matrix4d transMat = new Matrix4d(geom.getTransform());
		return new DisplayGeom(
				new TransformedGeom(transMat, child.geom),
				child.texuv,
				child.props);
	}

	private DisplayGeom convertComposite(
			IPyroGeom geom,
			IPyroPrimProps[] props,
			IPyroGeomSrc.TexCoords texCoords,
			int[] pPrimNum,
			HashPool<IPrimProps> propsPool)
	{
		ArrayList<IGeom> objs = new ArrayList<>(geom.getChildren().size());
		PropsBuilder primProps = new PropsBuilder();
		UVBuilder texuv = new UVBuilder();
		// Children are converted in order, each advancing the shared counter. Their props and UVs
		// are appended with each child's primitive count, so the combined sources line up with the
		// grouped geometry.
		for(IPyroGeom child : geom.getChildren()){
			DisplayGeom view = toGeomObjs(child, props, texCoords, pPrimNum, propsPool);
			objs.add(view.geom);
			int numChildPrims = view.geom.getNumPrims(7);
			primProps.add(view.props, numChildPrims);
			texuv.add(view.texuv, numChildPrims);
		}
		objs.trimToSize();
		IGeom graphics = GeomUtil.group(objs);
		return new DisplayGeom(graphics, texuv.finish(), primProps.finalizeProps());
	}

	private static boolean areAllSame(Color[] colors){
		if(colors == null || colors.length == 0)
			return true;
		Color first = colors[0];
		for(int i = 1; i < colors.length; i++){
			if(!colors[i].equals(first))
				return false;
		}
		return true;
	}


	private DisplayGeom convertMesh(
			IPyroGeom geom,
			IPyroPrimProps[] props,
			IPyroGeomSrc.TexCoords texCoords,
			int[] pPrimNum,
			HashPool<IPrimProps> propsPool)
	{
		int primType;
		int propKind;
		int numPrims = geom.getNumPrims();
		// Subtype 1 becomes vertex props, subtype 2 edge props, and subtypes 3 and 4 face props,
		// each with its own mesh primitive type. Any other subtype returns empty without advancing
		// the counter.
		switch(geom.getSubType()) {
		case 1:
			primType = 0;
			propKind = 0;
			break;
		case 2:
			primType = 1;
			propKind = 1;
			break;
		case 3:
			primType = 2;
			propKind = 2;
			break;
		case 4:
			primType = 3;
			propKind = 2;
			break;
		default:
			return DisplayGeom.EMPTY;
		}
		
		IPropsSrc primProps = convertPrimProps(
				propsPool, props, pPrimNum[0], numPrims, propKind);
		Point3d[] verts = getPoints(geom.getVerts());
		int[] indices = geom.getIndices();
		Mesh graphics = new Mesh(verts, indices, (byte) primType);
		IUVObj texuv = getUVMesh(texCoords, (byte) primType, pPrimNum[0], numPrims);
		pPrimNum[0] += numPrims;
		return new DisplayGeom(graphics, texuv, primProps);
	}

	private DisplayGeom toGeomObjs(IPyroGeom geom, IPyroPrimProps[] props,
			IPyroGeomSrc.TexCoords texCoords,
			int[] pPrimNum,
			HashPool<IPrimProps> propsPool)
	{
		switch(geom.getType()){
		case 1:		return convertComposite(geom, props, texCoords, pPrimNum, propsPool);
		case 2:		return convertTransformedGeom(geom, props, texCoords, pPrimNum, propsPool);
		case 3:		return convertMesh(geom, props, texCoords, pPrimNum, propsPool);
		case 4:		return convertAABox(geom, props, texCoords, pPrimNum, propsPool);
		case 5:		return convertPolygon(geom, props, texCoords, pPrimNum, propsPool);
		default:
			// Unsupported geometry still consumes its primitive count, so the props and UVs of
			// later siblings stay aligned.
			pPrimNum[0] += geom.getNumPrims();
			return DisplayGeom.EMPTY;
		}
	}

	/** Convert a Pyro geometry source to a collection of merlin graphics objects.*/
	private DisplayGeom toGeomObjs(IPyroGeomSrc src, HashPool<IPrimProps> propsPool){
		// Each source starts with a fresh counter at 0, so its props and UV arrays are indexed
		// from their start.
		return toGeomObjs(
				src.getGeom(),
				src.getPrimProps(),
				src.getTexCoords(),
				new int[] {0},
				propsPool);
	}
}
