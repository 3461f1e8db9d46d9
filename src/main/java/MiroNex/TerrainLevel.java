package MiroNex;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds terrain level from scene file data.
 */
public final class TerrainLevel {

	/** length of one camera path chunk */
	private float  stepScale         = 1.0f;
	/** path followed by the camera */
	private Path   cameraPath;
	/** path followed by the hero */
	private Path   trackPath;

	/** yaw in degrees of the current overlay mesh */
	private int overlayYaw;

	/** the game object */
	private FixedScale game;

	/** merged mesh per chunk per layer */
	private Mesh   chunkMeshes[][];

	/** obstacles organized by camera path chunks */
	private Character[][] obstacleChunks;

	/** game gates organized to chunks */
	private Gate[][]      gateChunks;

	/** enemies on terrain, before they are organized to chunks */
	private Enemy[] hazardList;

	/** enemies organized by camera path chunks */
	private Enemy chunkHazards[][];

	/** layer with all items */
	private Item[] itemList;

	/** items collected by hero */
	private boolean[] itemCollected;

	/** indices of items organized by camera path chunks */
	private int[][] itemChunks;

	/** positions of the light points */
	private float[][] lightPoints;
	/** animated fire meshes drawn at the light points */
	private Mesh[] fireMeshes;

	/** table of meshes, id = mesh, filled at scene load */
	private Hashtable meshTable = new Hashtable();
	/** temporary mesh reference */
	private static Mesh tmpMesh;

	/** light points close to the camera */
	private float[][] visiblePoints;
	/** meshes simulating the hero shadows */
	private static Mesh shadowMeshes[];
	/** number of times each shadow is drawn */
	private byte shadowState[];
	/** shadows on display */
	private int  shadowCount  = 0;
	/** softness of the shadows in max units */
	private float shadowSoftness = 0.1f;
	/** distance limit of a visible shadow */
	private float shadowRadius = 0.1f;

	/** background levels consists up to three layers */
	private Mesh[] backgroundMeshes;
	/** overlay meshes */
	private Mesh[] overlayMeshes;
	/** frame counter of the fire animation */
	private int fireTick = 0;
	/** time the fire animation advanced last */
	private int fireTime = 0;

	/** cleared when a scene is loaded */
	private boolean busy;

	/** current chunk index related to path */
	private int camIndex  = 0;

	/** texture map applied to the level */
	public static Texture texture;

	/** vertices of the shadow triangle */
	private int[] shadowBase;

	/**
	 * Create the new instance of the level.
	 *
	 * @param game the game object
	 */
	public TerrainLevel(final FixedScale game) {
		this.game = game;
		// shadowMeshes is static. Clearing it drops the shadows of any earlier instance, so none
		// are drawn until assignEffects finds a "shadow" mesh.
		shadowMeshes = null;
	}

	/**
	 * Loads the scene and organizes its meshes, obstacles, gates,
	 * enemies and items by camera path chunks.
	 *
	 * @param res the filename of scene source
	 * @param camera  camera path
	 * @param track  hero path
	 */
	public void load(final String res, final Path camera, final Path track) {

		try {
			// length of one chunk of the camera path
			if (FixedScale.deviceMode == 9) {
				// Longer chunks mean fewer of them. A path of length 30 splits into 21 chunks at
				// 1.5 and into 31 at 1.0.
				stepScale   = 1.5f;
			} else {
				stepScale   = 1.0f;
			}

			busy        = false;
			// reset stored progress
			game.progress = 0;
			game.setProgress(0);
			// get the camera path
			cameraPath  = camera;
			// get the hero path
			trackPath   = track;

			// create SceneLoader object
			SceneLoader loader = new SceneLoader();
			// prepare reference for data of different types
			meshTable    = new Hashtable();
			Hashtable animTable = new Hashtable();

			String tex = loader.loadScene(res, meshTable, animTable);

			// number of the entities is now known, prepare arrays to fit them
			hazardList = new Enemy[ loader.enemyCount ];
			// loadEntities fills these arrays from index 0, so unused tail slots stay null.
			// buildHazardChunks and chunkItems treat the first null as the end of the list.
			itemList      = new Item [loader.itemCount];
			itemCollected = new boolean[ loader.itemCount ];
			int blockCount = loader.blockCount;

			Character[]   decorations = new Character[ loader.decorCount ];

			// visible areas along the camera path
			float[][][] steps  = buildCameraSteps();

			// set number of steps in progress bar
			FixedScale.progressTotal =  3 * animTable.size() / 10 + 5 + 3 * steps.length;
			game.setProgress( game.progress + 1 );

			// setup the pictures
			this.loadTexture( tex );

			// assemble some meshes as partial effects
			assignEffects();
			refreshMeshes(meshTable);
			// update progress bar
			game.setProgress( game.progress + 1 );

			// build position of game elements
			Gate[] gates = loadEntities(animTable, hazardList, itemList, decorations, blockCount);
			System.gc();
			// update progress bar
			game.setProgress( game.progress + 1 );

			// join all the meshes in one per layer
			Mesh v[] = combineMeshes( animTable, true );
			// mesh catalog is not needed anymore
			meshTable = null;
			System.gc();
			// update progress bar
			game.setProgress( game.progress + 1 );

			// split level board layers by chunks
			chunkMeshes = splitMeshes( v, steps );
			System.gc();
			// update progress bar
			game.setProgress( game.progress + 1 );

			// organize obstacles by chunks
			obstacleChunks = chunkObstacles( steps, decorations );
			System.gc();
			// update progress bar
			game.setProgress( game.progress + 1 );

			// organize gates by chunks
			gateChunks = chunkGates( steps, gates );
			System.gc();
			// update progress bar
			game.setProgress(game.progress + 1);

			// organize enemies by chunks
			chunkHazards = buildHazardChunks( steps );
			// plain enemy list not needed anymore
			hazardList = null;
			System.gc();
			// update progress bar
			game.setProgress( FixedScale.progressTotal );

			// organize items by chunks
			itemChunks = chunkItems( steps );
			// update progress bar
			game.setProgress( FixedScale.progressTotal + 1);
			System.gc();

		} catch (Exception e) {
			// Fields assigned before the failure stay as set. The error is only shown, not
			// rethrown.
			MiroNex.getInstance().showError( "Error loading terra. " + e.getMessage() );
			return;
		}
	}

	/** Picks the effect, sky, shadow and fire meshes out of the mesh table. */
	private void assignEffects() {
		// Slots are p_small 0, p_big 1, p_100 2 and p_300 3. A missing mesh leaves its slot null.
		Attack.effectMeshes = new Mesh[4];
		if ( meshTable.containsKey("p_big") ) {
			tmpMesh    = (Mesh) meshTable.get("p_big");
			tmpMesh.renderMode = 1;
			tmpMesh.pose = new Pose(false);
			Attack.effectMeshes[1] = tmpMesh;
		}
		if ( meshTable.containsKey("p_small") ) {
			tmpMesh    = (Mesh) meshTable.get("p_small");
			tmpMesh.renderMode = 1;
			tmpMesh.pose = new Pose(false);
			Attack.effectMeshes[0] = tmpMesh;
		}
		if ( meshTable.containsKey("p_100") ) {
			tmpMesh    = (Mesh) meshTable.get("p_100");
			tmpMesh.renderMode = 0;
			tmpMesh.pose = new Pose(false);
			Attack.effectMeshes[2] = tmpMesh;
		}
		if ( meshTable.containsKey("p_300") ) {
			tmpMesh    = (Mesh) meshTable.get("p_300");
			tmpMesh.renderMode = 0;
			tmpMesh.pose = new Pose(false);
			Attack.effectMeshes[3] = tmpMesh;
		}
		if ( meshTable.containsKey("sky") ) {
			FixedScale.sky = (Mesh) meshTable.get("sky");
			FixedScale.sky.renderMode = 0;
			FixedScale.sky.pose = new Pose(false);
			FixedScale.sky.setRenderMode( (byte) 0 );
		}
		if ( meshTable.containsKey("shadow") ) {
			Mesh shadow    = (Mesh) meshTable.get("shadow");
			// There are two shadow copies, so two lights can each cast one.
			shadowMeshes = new Mesh[2];
			shadowState  = new byte[2];

			for (int s  = 0; s < shadowMeshes.length; s++) {
				shadowMeshes[s] = new Mesh();
				shadowMeshes[s].name = shadow.name;
				// Nine ints are three vertices, exactly one triangle. Only the vertices are copied
				// per shadow.
				shadowMeshes[s].allocateVertices( 9 );
				System.arraycopy(shadow.getVertices(),          0,
				                 shadowMeshes[s].getVertices(), 0, 9);
				shadowMeshes[s].setNormals( shadow.getNormals() );
				shadowMeshes[s].setPaletteIndices( shadow.getPaletteIndices() );
				shadowMeshes[s].setUvs( shadow.getUvs() );
				shadowMeshes[s].renderMode = 1;
				shadowMeshes[s].pose = new Pose(false);
				shadowMeshes[s].setRenderMode( (byte) 1 );
				shadowBase = new int[shadowMeshes[0].getVertices().length];
			}
			// shadowBase keeps the unscaled triangle, and every shadow placement restarts from it.
			System.arraycopy( shadowMeshes[0].getVertices(), 0, shadowBase, 0, 9 );
		}

		// Three fire frames are taken here. loadLight takes up to five.
		this.fireMeshes = new Mesh[3];
		for (int s = 1; s < 4; s++) {
			if ( meshTable.containsKey("fire" + String.valueOf(s)) ) {
				this.fireMeshes[s - 1]  = (Mesh) meshTable.get("fire" + String.valueOf(s));
				this.fireMeshes[s - 1].renderMode = 0;
				this.fireMeshes[s - 1].pose = new Pose(false);
				this.fireMeshes[s - 1].setRenderMode( (byte) 0 );
			}
		}
	}

	/** release all resources built for scene */
	public void unload() {
		// game is cleared, so every method that reports progress needs game set again, as bindGame
		// does.
		this.game        = null;
		this.trackPath   = null;
		this.cameraPath  = null;

		for (int s = 0; this.chunkMeshes != null && s < this.chunkMeshes.length; s++) {
			for (int m = 0; this.chunkMeshes[s] != null && m < this.chunkMeshes[s].length; m++) {
				if (this.chunkMeshes[s][m] != null) {
					this.chunkMeshes[s][m].release();
				}
			}
		}
		this.chunkMeshes   = null;

		for (int s = 0; this.obstacleChunks != null && s < this.obstacleChunks.length; s++) {
			for (int m = 0; this.obstacleChunks[s] != null && m < this.obstacleChunks[s].length; m++) {
				if (this.obstacleChunks[s][m] != null) {
					this.obstacleChunks[s][m].release();
				}
			}
		}
		this.obstacleChunks = null;
		this.gateChunks = null;

		for (int s = 0; this.hazardList != null && s < this.hazardList.length; s++) {
			if (this.hazardList[s] != null) {
				this.hazardList[s].release();
			}
		}
		this.hazardList = null;

		for (int s = 0; this.chunkHazards != null && s < this.chunkHazards.length; s++) {
			for (int m = 0; this.chunkHazards[s] != null && m < this.chunkHazards[s].length; m++) {
				if (this.chunkHazards[s][m] != null) {
					this.chunkHazards[s][m].release();
				}
			}
		}
		this.chunkHazards = null;

		for (int s = 0; this.itemList != null && s < this.itemList.length; s++) {
			if (this.itemList[s] != null) {
				this.itemList[s].release();
			}
		}
		this.itemList     = null;
		this.itemCollected = null;
		this.itemChunks    = null;
		this.lightPoints    = null;
		for (int s = 0; this.fireMeshes != null && s < this.fireMeshes.length; s++) {
			if (this.fireMeshes[s] != null) {
				this.fireMeshes[s].release();
			}
		}
		this.fireMeshes     = null;

		this.visiblePoints = null;
		this.meshTable     = null;
		this.shadowState   = null;

		for (int s = 0; this.backgroundMeshes != null && s < this.backgroundMeshes.length; s++) {
			if (this.backgroundMeshes[s] != null) {
				this.backgroundMeshes[s].release();
			}
		}
		this.backgroundMeshes = null;

		for (int s = 0; this.overlayMeshes != null && s < overlayMeshes.length; s++) {
			if (overlayMeshes[s] != null) {
				overlayMeshes[s].release();
			}
		}
		this.overlayMeshes = null;

		tmpMesh            = null;
		shadowMeshes       = null;
		// texture is static, so this clears it for every instance.
		texture          = null;
	}


	/** Loads a scene used for its overlays, fire effects and background layers. */
	public void loadLight(final String scene) {
		try {
			this.busy      = false;

			// create SceneLoader object
			SceneLoader so = new SceneLoader();
			// prepare reference for data of different types
			this.meshTable    = new Hashtable();
			Hashtable animTable = new Hashtable();
			// load the list of meshes from the game scene
			this.loadTexture( so.loadScene( scene, this.meshTable, animTable )  );

			// cache level overlays
			this.overlayMeshes = new Mesh[11];
			// Slot 0 stays empty, and pp1 to pp10 fill slots 1 to 10. render reads slots overlay and
			// overlay + 1, so both must lie in 0..10.
			for (int s = 1; s < 11; s++) {
				String h = ("pp" + String.valueOf(s));
				if ( this.meshTable.containsKey(h) ) {
					this.overlayMeshes[s] = (Mesh) this.meshTable.get(h);
					this.overlayMeshes[s].renderMode = 2;
					this.overlayMeshes[s].pose = new Pose(false);
					this.overlayMeshes[s].pose.setPosition( new float[]{
					                                        0, 0, 0
					                                    });
					this.overlayMeshes[s].setRenderMode( (byte) 2 );
				}
			}
			// caching level effects
			this.fireMeshes = new Mesh[5];
			for (int s = 1; s <= this.fireMeshes.length; s++) {
				if ( this.meshTable.containsKey("fire" + String.valueOf(s)) ) {
					this.fireMeshes[s - 1]  = (Mesh) this.meshTable.get("fire" + String.valueOf(s));
					this.fireMeshes[s - 1].renderMode = 0;
					this.fireMeshes[s - 1].pose = new Pose(false);
					this.fireMeshes[s - 1].setRenderMode( (byte) 0 );
				}
			}

			// construct scene background objects
			backgroundMeshes = this.combineMeshes( animTable, false );
			// combineMeshes always returns three layers, and any of them can be null.
			if (backgroundMeshes[0] != null) {
				backgroundMeshes[0].setRenderMode( (byte) 0 );
			}
			if (backgroundMeshes[1] != null) {
				backgroundMeshes[1].setRenderMode( (byte) 0 );
			}
			if (backgroundMeshes[2] != null) {
				backgroundMeshes[2].setRenderMode( (byte) 0 );
			}
			// mesh catalog is not needed anymore
			meshTable = null;
			System.gc();

		} catch (Exception e) {
			MiroNex.getInstance().showError( "Error loading terra. " + e.getMessage() );
			return;
		}
	}

	/** Binds the loaded level to the game and sets the initial states of its entities. */
	public void bindGame(final FixedScale manager) {
		game = manager;
		// Collected flags are reset, so every item shows again.
		itemCollected = new boolean[ itemList.length ];
		// one progress step per chunk
		FixedScale.progressTotal  = obstacleChunks.length;

		game.progress = 0;
		for (int s = 0; s < obstacleChunks.length; s++) {
			//some work has done -- update progress
			game.setProgress( game.progress + 1 );

			if (obstacleChunks[s] == null) {
				continue;
			}

			for (int m = 0; m < obstacleChunks[s].length; m++) {
				if (obstacleChunks[s][m] != null
				    && obstacleChunks[s][m].motion == 1
				   ) {
					// Obstacles with motion 1 restart from the state named by their mesh.
					obstacleChunks[s][m].setState( obstacleChunks[s][m].mesh.name );
				}
			}

			if (chunkHazards[s] != null) {
				for (int m = 0; m < chunkHazards[s].length; m++) {
					if (chunkHazards[s][m] != null) {
						chunkHazards[s][m].setState(chunkHazards[s][m].animName);
					}
				}
			}
		}
	}


	/** loading textures */
	private static void loadTexture(final String tex) throws Exception {
		try {
			texture = new Texture( tex, true );
		} catch (IOException e) {
			throw new Exception("texture load error");
		}
	}

	/**
	 * Builds the quads of the area visible from each step of the camera path.
	 *
	 * @return visible quads for whole camera path
	 */
	private float[][][] buildCameraSteps() {
		Vector prepare = new Vector();
		// pitch limits of the camera
		float[]      angleH = Geometry.eulerToQuat(0, 12, 0);
		float[]      angleL = Geometry.eulerToQuat(0, -12, 0);

		// iterate through camera path and collect four corners per step
		for (int s = 0; ; s++) {
			// Each quad spans one step. Its near edge comes from the step start, pitched by +12
			// degrees, and its far edge from the step end, pitched by -12 degrees.
			float[][] camH = cameraPath.sample(s * stepScale );
			float[][] camL = cameraPath.sample((s + 1) * stepScale);

			float[] udCam = Geometry.multiplyQuat(angleH, camH[1]);
			float[] bdCam = Geometry.multiplyQuat(angleL, camL[1]);

			float[][]    udS = Geometry.projectQuad(camH[0], udCam, 65  + 5, 0.01f, 31.9f);
			float[][]    bdS = Geometry.projectQuad(camL[0], bdCam, 65  + 5, 0.01f, 31.9f);

			// projection corners added to a tuple describing size of path sector
			prepare.addElement( new float[][] {
				                    udS[0],
				                    udS[1],
				                    bdS[2],
				                    bdS[3],
			                    } );
			// if there is no next sector -- break the loop
			if ( (s + 1) * stepScale > cameraPath.length) {
				// The step that crosses the path end is still added. A path of length 10 with
				// stepScale 1.5 gives 7 steps, the last one reaching 10.5.
				break;
			}
		}

		// when prepare list ready -- move it to indexed array
		float[][][] steps = new float[ prepare.size() ][][];
		prepare.copyInto( steps );

		return steps;
	}

	/**
	 * Builds array with merged meshes, each mesh contains a layer
	 * with lot of particular meshes joined as a group.
	 *
	 * @param table source entries for this meshes to join and layers to define
	 * @param fill whether the progress bar is updated
	 *
	 * @return merged mesh per layer
	 */
	private Mesh[] combineMeshes(final Hashtable table, final boolean fill) throws Exception {
		// filling array per different layer
		Mesh[] layers = new Mesh[3];
		Enumeration keys   = table.keys();
		// Sized by the whole table so that every key could be a light.
		float[][]    lights  = new float[ table.size() ][];
		int            ctr   = 0;
		int            ctrC = 0;
		int            layer = 0;
		// fill out arrays from key set
		while ( keys.hasMoreElements() ) {
			// update progress bar if mesh joining is part of loading
			if (fill) {
				ctrC++;
				if ( (ctrC % 10) == 0 ) {
					game.setProgress( game.progress + 1 );
				}
			}
			String key     = (String) keys.nextElement();
			if (table.get(key) == null) {
				continue;
			}
			float[][] data = (float[][]) table.get(key);
			// do not support checkpoints
			if ( key.startsWith("cp") ) {
				continue;
			}
			// cache light positions
			if ( key.startsWith("li") ) {
				lights[ ctr++ ] = data[0];
			}
			try {
				// layer of the mesh is given by its id
				if ( key.indexOf("_1") != -1 ) {
					// "_1" is tested before "_2", and any other key goes to layer 0. For example,
					// "rock_2_1" lands in layer 1.
					layer = 1;
				} else if (key.indexOf("_2") != -1) {
					layer = 2;
				} else {
					layer = 0;
				}
				// only static meshes are joined
				if (isStatic( key ) == false) {
					// Animated meshes stay in the table unmerged.
					continue;
				}

				Pose  pose = new Pose(false);
				pose.setPose( data[0], data[1] );
				Mesh e = this.placeMesh( pose, key );
				// now insert actual joined mesh to indexed list of meshes
				if (layers[layer] == null) {
					layers[layer] = e;
				} else {
					layers[layer] = mergeMeshes( layers[layer], e );
				}
				// Merged entries leave the table so they are not merged again.
				table.remove(key);
			} catch (Exception ex) {
				// Any failure while placing or merging gets one generic message, and the original
				// cause is dropped.
				throw new Exception ("Error joining two meshes");
			}

		}
		// keep the light positions
		if (this.lightPoints == null || this.lightPoints.length < ctr) {
			// Light positions already stored are kept unless this table holds more of them.
			this.lightPoints = new float[ ctr ][3];
			System.arraycopy(lights, 0, this.lightPoints, 0, ctr);
		}

		return layers;
	}

	/**
	 * Creates a copy of the catalog mesh with vertices and normals
	 * transformed by the given pose.
	 *
	 * @param pose position and rotation of the mesh
	 * @param key  name of the mesh
	 *
	 * @return transformed mesh
	 */
	private Mesh placeMesh(final Pose pose, final String key) throws Exception {
		Mesh source = this.findMesh(key);
		Mesh placed = new Mesh();
		placed.name = key;
		placed.pose = new Pose(false);
		placed.pose.setPose( pose.getPosition(), pose.getQuaternion() );
		AffineTrans trans = placed.pose.getTransform();
		int[] vertices = source.getVertices();
		AffineTrans normalTrans = placed.pose.getRotationMatrix();
		int[] normals = source.getNormals();
		placed.allocateVertices( source.getVertices().length );
		placed.allocateNormals( source.getNormals().length );
		// Normals go through the normal transform and vertices through the full transform. Both
		// keep the source order, so the uvs and indices are reused unchanged.
		for (int n = 0; n < normals.length / 3; n++) {
			Vector3D v = normalTrans.transform( new Vector3D( normals[n * 3], normals[n * 3 + 1],
			                                                  normals[n * 3 + 2] ) );
			placed.setNormal( n, v.getX(), v.getY(), v.getZ() );
		}
		for (int n = 0; n < vertices.length / 3; n++) {
			Vector3D v = trans.transform( new Vector3D( vertices[n * 3], vertices[n * 3 + 1],
			                                            vertices[n * 3 + 2] ) );
			placed.setVertex( n, v.getX(), v.getY(), v.getZ() );
		}
		placed.setUvs( source.getUvs() );
		placed.setPaletteIndices( source.getPaletteIndices() );
		return placed;
	}

	/**
	 * Merges two meshes into one, simply placing subsequent
	 * vertex and other properties arrays.
	 *
	 * @param s1 original mesh
	 * @param a2 second mesh aligned to one system with original one
	 *
	 * @return mesh with merged properties of source meshes
	 */
	private static Mesh mergeMeshes (final Mesh s1, final Mesh a2) {
		Mesh result    = new Mesh();

		result.allocatePaletteIndices( s1.getPaletteIndices().length +
		                            a2.getPaletteIndices().length);
		result.allocateUvs( s1.getUvs().length + a2.getUvs().length );
		result.allocateVertices( s1.getVertices().length + a2.getVertices().length );
		result.allocateNormals( s1.getNormals().length + a2.getNormals().length );
		result.name = s1.name;

		System.arraycopy( s1.getUvs(),     0, result.getUvs(), 0, s1.getUvs().length );
		System.arraycopy( a2.getUvs(),     0, result.getUvs(), s1.getUvs().length, a2.getUvs().length );
		System.arraycopy( s1.getVertices(), 0, result.getVertices(), 0, s1.getVertices().length );
		System.arraycopy( a2.getVertices(), 0, result.getVertices(), s1.getVertices().length, a2.getVertices().length );
		System.arraycopy( s1.getNormals(),  0, result.getNormals(), 0, s1.getNormals().length );
		System.arraycopy( a2.getNormals(),  0, result.getNormals(), s1.getNormals().length, a2.getNormals().length );
		System.arraycopy( s1.getPaletteIndices(), 0, result.getPaletteIndices(),
				0, s1.getPaletteIndices().length );
		// Indices of the second mesh are shifted by the number of vertices in the first mesh.
		// Merging a mesh with 6 vertices and one whose indices are 0,1,2 stores the latter as
		// 6,7,8.
		int cuoff = s1.getPaletteIndices().length;
		int[] dd  = a2.getPaletteIndices();
		for(int s = 0; s < dd.length; s++) {
			result.setPaletteIndex(s + cuoff, dd[s] + s1.getVertices().length / 3 );
		}

		return result;
	}

	/**
	 * Splits the layer meshes into parts per camera path chunk.
	 *
	 * @param cp    merged mesh per layer
	 * @param steps visible quad per camera path chunk
	 *
	 * @return mesh part per layer per chunk
	 */
	private Mesh[][] splitMeshes(final Mesh[] cp, final float[][][] steps) throws Exception {
		// Indexed [layer][chunk]. A slot stays null when the layer is missing or none of its
		// triangles touches the chunk.
		Mesh[][] result  = new Mesh[cp.length][steps.length];
		for (int s = 0; s < steps.length; s++) {
			//some work has done -- update progress
			game.setProgress( game.progress + 1 );
			for (int m = 0; m < cp.length; m++) {
				Mesh l = cp[m];

				if (l == null) {
					continue;
				}

				int[]  indices  = l.getPaletteIndices();
				int[]  vertices = l.getVertices();
				// Holds the triangle numbers picked for one layer in one chunk. The exception at
				// 255 means a layer can put at most 254 triangles in a chunk.
				int[] cH    = new int[ 255 ];
				int   cI      = 0;
				int   triCount = indices.length / 3;
				// iterate over triangles in this mesh
				for (int t = 0; t < triCount; t++) {
					// triangle belongs to the chunk when any vertex lies in its quad
					for (int v = 0; v < 3; v++) {
						int vX = vertices[3 * indices[t * 3 + v]];
						int vZ = vertices[3 * indices[t * 3 + v] + 2];
						// Vertices are in fixed-point units. Dividing by FixedScale.scale brings them
						// into the world units the step quads are built in.
						if ( Geometry.isPointInQuad(
						            new float[] {
						                (float) vX / FixedScale.scale,
						                (float) vZ / FixedScale.scale,
						            },
						            steps[s]
						        )
						   ) {
							cH[ cI++ ] = t;

							if (cI == 255) {
								throw new Exception (
								    "Max triangle amount per chunk " +
								    "has been exceeded. Camera path " +
								    "length " +
								    String.valueOf(s * stepScale) +
								    ". Layer num: " +
								    String.valueOf(m)
								);
							}
							// After a hit, the remaining vertices of the triangle are not tested,
							// so a triangle is listed once per chunk. It can still land in several
							// chunks.
							break;
						}
					}
				}

				if (cI == 0) {
					continue;
				}

				int[] triangles = new int[ cI ];
				System.arraycopy( cH, 0, triangles, 0, cI );
				Mesh[] parts = new Mesh[1];
				l.split(triangles, parts);
				result[m][s] = parts[0];
			}
		}

		return result;
	}

	/**
	 * Organizes obstacles by camera path chunks.
	 */
	private Character[][] chunkObstacles(final float[][][] layout, final Character[] objects) {
		Character[][] result  = new Character[layout.length][];

		for (int s = 0; s < layout.length; s++) {
			//some work has done -- update progress
			game.setProgress(game.progress + 1);

			int     cI    = 0;
			Vector addr = new Vector();
			float[][] visF = layout[s];

			for (int m = 0; m < objects.length && objects[m] != null; m++) {
				// An object joins a chunk when either end of its path range lies in the chunk
				// quad. For motion 2, each end is tested shifted by extent both ways. The same
				// object can belong to several chunks.
				for (int p = 0; p < 2; p++) {
					// path position converted to world coordinates
					float[] position = trackPath.sample(objects[m].getRange()[p])[0];
					if (  objects[m].motion != 2  &&
					        Geometry.isPointInQuad(  new float[] {
					                                     position[0], position[2],
					                                 },
					                                 visF
					                              )
					   ) {
						addr.addElement( objects[m] );
						cI++;
						break;
					} else if ( objects[m].motion == 2) {
						position = trackPath.sample( objects[m].getRange()[p]  - objects[m].extent )[0];
						if ( Geometry.isPointInQuad(
						            new float[] {
						                position[0], position[2],
						            },
						            visF
						        )
						   ) {
							addr.addElement( objects[m] );
							cI++;
							break;
						} else {
							position = trackPath.sample( objects[m].getRange()[p] + objects[m].extent )[0];
							if ( Geometry.isPointInQuad(
							            new float[] {
							                position[0], position[2],
							            },
							            visF
							        )
							   ) {
								addr.addElement( objects[m] );
								cI++;
								break;
							}
						}
					}
				}
			}

			result[s] = new Character[ cI ];
			addr.copyInto( result[s] );
		}

		return result;
	}

	/**
	 * Organizes gates by camera path chunks.
	 */
	private Gate[][] chunkGates(final float[][][] layout, final Gate[] gates) {
		Gate[][] result  = new Gate[layout.length][];

		for (int s = 0; s < layout.length; s++) {
			//some work has done -- update progress
			game.setProgress(game.progress + 1);

			int     cI    = 0;
			Vector addr = new Vector();
			float[][] visF = layout[s];

			for (int m = 0; m < gates.length; m++) {
				for (int p = 0; p < 2; p++) {
					// path position converted to world coordinates
					float[] position = trackPath.sample( gates[m].range[p] )[0];
					if ( Geometry.isPointInQuad(  new float[] {
					                                  position[0], position[2],
					                              },
					                              visF
					                           )
					   ) {
						addr.addElement( gates[m] );
						cI++;
						break;
					}
				}
			}

			result[s] = new Gate[ cI ];
			addr.copyInto( result[s] );
		}

		return result;
	}

	/**
	 * Organizes enemies by camera path chunks.
	 */
	private Enemy[][] buildHazardChunks(final float[][][] layout) {
		Enemy[][] result  = new Enemy[layout.length][];

		for (int s = 0; s < layout.length; s++) {
			Vector addr = new Vector();
			float[][] visF = layout[s];

			for (int m = 0; m < hazardList.length; m++) {
				// Hazards are filled from index 0, so the first null ends the list.
				if (hazardList[m] == null) {
					break;
				}

				for (int p = 0; p < 2; p++) {
					// path position converted to world coordinates
					float[] position = trackPath.sample( hazardList[m].getRange()[p] )[0];
					if (  hazardList[m].motion != 2  &&
					        Geometry.isPointInQuad(  new float[] {
					                                     position[0], position[2],
					                                 },
					                                 visF
					                              )
					   ) {
						addr.addElement( hazardList[m] );
						break;
					} else if ( hazardList[m].motion == 2) {
						position = trackPath.sample( hazardList[m].getRange()[p]  - hazardList[m].extent )[0];
						if ( Geometry.isPointInQuad(
						            new float[] {
						                position[0], position[2],
						            },
						            visF
						        )
						   ) {
							addr.addElement( hazardList[m] );
							break;
						} else {
							position = trackPath.sample( hazardList[m].getRange()[p] + hazardList[m].extent )[0];
							if ( Geometry.isPointInQuad(
							            new float[] {
							                position[0], position[2],
							            },
							            visF
							        )
							   ) {
								addr.addElement( hazardList[m] );
								break;
							}
						}
					}
				}
			}

			result[s] = new Enemy[ addr.size() ];
			addr.copyInto( result[s] );
		}

		return result;
	}

	/**
	 * Organizes item indices by camera path chunks.
	 */
	private int[][] chunkItems(final float[][][] layout) {
		// Items are stored as indices into itemList, so one itemCollected flag covers every chunk
		// that holds the item.
		int[][] result  = new int[layout.length][];

		for (int s = 0; s < layout.length; s++) {
			Vector addr = new Vector();
			float[][] visF = layout[s];

			for (int m = 0; m < itemList.length; m++) {
				if (itemList[m] == null) {
					break;
				}

				for (int p = 0; p < 2; p++) {
					// path position converted to world coordinates
					float[] position = trackPath.sample( itemList[m].getRange()[p] )[0];
					if (  itemList[m].motion != 2  &&
					        Geometry.isPointInQuad(  new float[] {
					                                     position[0], position[2],
					                                 },
					                                 visF
					                              )
					   ) {
						addr.addElement(new Integer(m));
						break;
					} else if ( itemList[m].motion == 2) {
						position = trackPath.sample( itemList[m].getRange()[p] - itemList[m].extent )[0];
						if ( Geometry.isPointInQuad(
						            new float[] {
						                position[0], position[2],
						            },
						            visF
						        )
						   ) {
							addr.addElement(new Integer(m));
							break;
						} else {
							position = trackPath.sample( itemList[m].getRange()[p] + itemList[m].extent )[0];
							if ( Geometry.isPointInQuad(
							            new float[] {
							                position[0], position[2],
							            },
							            visF
							        )
							   ) {
								addr.addElement(new Integer(m));
								break;
							}
						}
					}
				}
			}

			// A chunk with no items keeps a null entry, and readers check for it.
			if (addr.size() > 0) {
				result[s] = new  int[ addr.size() ];
				// transform integer obj list to int list
				for(int h = 0; h < addr.size(); h++) {
					result[s][h] =  (Integer) addr.elementAt(h);
				}
			}
		}

		return result;
	}

	/**
	 * Creates enemies, items, obstacles and gates from the entity table,
	 * transforming their bounds by their pose.
	 *
	 * @param table  the table holding position and rotation of all meshes
	 *
	 * @return array of gates
	 */
	private Gate[] loadEntities(final Hashtable table, final Enemy[] hazards,
	                            final Item[] items, final Character[] decorations, int blockCount) throws Exception {
		Enumeration keys    = table.keys();
		int         counter = 0;
		int 		enemyCount  = 0;
		int         itemCount   = 0;
		int         lightCount   = 0;
		int     decorationCount   = 0;

		float[][]   lights = new float[ blockCount ][];
		Vector gates     = new Vector ();
		// fill out arrays from key set
		while ( keys.hasMoreElements() ) {
			// update progress bar
			counter++;
			if ( (counter % 5) == 0 ) {
				game.setProgress( game.progress + 1 );
			}
			String key = (String) keys.nextElement();
			// A key whose mesh is missing from the catalog is skipped. A "_c" copy whose source is
			// missing throws from findMesh instead.
			Mesh source = this.findMesh(key);
			if (source == null) {
				continue;
			}

			// cache light positions
			if ( key.startsWith("li") ) {
				// Lights are collected before the bounds test, so a light mesh without bounds
				// still gets a position. The array is sized by blockCount, which the caller passes
				// as the upper limit.
				float[][] d = (float[][]) table.get(key);
				lights[ lightCount++ ] = d[0];
			}

			if (source.lowerSection == null && source.upperSection == null) {
				continue;
			}
			// copy mesh bounds into new object
			Mesh instance = new Mesh();
			instance.name = key;
			float[][] data = (float[][]) table.get(key);
			instance.pose = new Pose(false);
			instance.pose.setPose( data[0], data[1] );

			// Bounds are copied because transformPoints rewrites the lower bounds in place.
			instance.lowerSection = Mesh.copyMatrix(source.lowerSection);
			instance.upperSection = Mesh.copyMatrix(source.upperSection);

			if (key.startsWith("en")) {
				Enemy r = new Enemy( );
				// points on mesh with lowest y coordinate -- on the ground
				float[][]  prepare = instance.lowerSection;

				float[][]  rr  = instance.upperSection;
				// baseY and topY both take the lowest y, of the lower and the upper bounds
				// respectively. They are measured in mesh space, before the pose is applied.
				r.baseY = minY(prepare);
				r.topY = minY(rr);
				transformPoints(prepare, instance.pose);
				if ( isStatic( instance.name ) == false ) {
					// position on the path
					r.pathPosition = this.trackPath.locate(instance.pose.getPosition());
					r.mesh = instance;
					this.copyGeometry(r.mesh);
					if (instance.name.indexOf("_t") != -1) {
						r.mesh.renderMode    = 0;
					}
					r.mesh.setRenderMode( (byte) 2 );
				}
				r.pose       = instance.pose;
				r.posY  =  instance.pose.getPosition()[1];
				r.path    = this.trackPath;

				prepare = sortOutline( instance, prepare );
				r.range = new float[2];
				// intersect fills range with the interval of the hero path that the outline
				// covers. An enemy or item off the path aborts the whole load, while obstacles and
				// gates below are dropped silently.
				if ( trackPath.intersect( prepare, r.range) == false) {
					r = null;
				} else {
					r.setState( instance.name );
				}
				if (r == null) {
					throw new Exception("Mesh " + key + " has no intersection with hero path");
				}

				// put enemy to list, we have found it
				hazards[ enemyCount ] = r;
				enemyCount++;

				// Only a fixed enemy whose type is neither 0 nor 6 stays in the table, so
				// combineMeshes merges it into the terrain. Every other enemy keeps its own mesh.
				if ( r.motion != 0  ||  r.enemyKind == 0  ||   r.enemyKind == 6) {
					table.remove(key);
				}

			} else if ( instance.name.startsWith("bo") ||
			            instance.name.startsWith("he") ||
			            instance.name.startsWith("kd")     ) {

				Item r = new Item( );
				// points on mesh with lowest y coordinate -- on the ground
				float[][]  prepare = instance.lowerSection;

				float[][]  rr  = instance.upperSection;
				r.baseY = minY(prepare);
				r.topY = minY(rr);

				transformPoints(prepare, instance.pose);
				// Every item keeps its own mesh, static or not, since items never join the terrain.
				// position on the path
				r.pathPosition = this.trackPath.locate(instance.pose.getPosition());

				r.mesh = instance;
				this.copyGeometry(r.mesh);
				if (instance.name.indexOf("_t") != -1) {
					r.mesh.renderMode    = 0;
				}
				r.mesh.setRenderMode( (byte) 2 );
				r.posY  =  instance.pose.getPosition()[1];
				r.path    = this.trackPath;

				prepare = sortOutline( instance, prepare );

				r.range = new float[2];
				if ( trackPath.intersect( prepare, r.range) == false) {
					r  = null;
				} else {
					r.setState( instance.name );
				}
				if (r == null) {
					throw new Exception("Mesh " + key + " has no intersection with hero path");
				}
				// put item to list, we have found it
				items[ itemCount ] = r;
				itemCount++;
				// Items always leave the table, so they are never merged into the terrain and can
				// be skipped once collected.
				table.remove(key);

			} else {
				// Animated names become obstacles and static ones become gates.
				if (isStatic( instance.name ) == false) {
					Character  r = new Character( );
					// points on mesh with lowest y coordinate -- on the ground
					float[][]  prepare = instance.lowerSection;

					float[][]  rr  = instance.upperSection;

					r.baseY = minY(prepare);
					r.topY = minY(rr);

					if (   isStatic( instance.name )  == false
					       || instance.name.startsWith("en")) {
						// position on the path
						r.pathPosition = this.trackPath.locate(instance.pose.getPosition());

						r.mesh  = instance;
						this.copyGeometry(r.mesh);
						if (instance.name.indexOf("_t") != -1) {
							r.mesh.renderMode    = 0;
						}
						r.mesh.setRenderMode( (byte) 2 );
					}

					if (instance.name.indexOf("asc") != -1 ||
					    instance.name.indexOf("desc") != -1
					   ) {
						// Heights and inclination are measured before transformPoints, in mesh
						// space.
						r.lowerHeight = heightOf(prepare);
						r.upperHeight = heightOf(rr);
						r.inclination = angleOf(instance, r.lowerHeight);
					}

					transformPoints(prepare, instance.pose);
					r.posY  =  instance.pose.getPosition()[1];
					r.path    = this.trackPath;

					prepare = sortOutline( instance, prepare );
					r.range = new float[2];
					if ( trackPath.intersect( prepare, r.range) == false) {
						r  = null;
					} else {
						r.setState( instance.name );
					}
					if (r != null) {
						// this obstacle is placed into the scene
						decorations[ decorationCount ] = r;
						decorationCount++;
					}
				} else  {
					Gate  r = new Gate  ( );
					// points on mesh with lowest y coordinate -- on the ground
					float[][]  prepare = instance.lowerSection;

					float[][]  rr  = instance.upperSection;
					r.baseY = minY(prepare);
					r.topY = minY(rr);
					if (instance.name.indexOf("asc") != -1 ||
					    instance.name.indexOf("desc") != -1
					   ) {
						r.lowerHeight = heightOf(prepare);
						r.upperHeight = heightOf(rr);
						r.inclination = angleOf(instance, r.lowerHeight);
					}

					transformPoints(prepare, instance.pose);
					r.posY  =  instance.pose.getPosition()[1];
					prepare = sortOutline( instance, prepare );
					r.range = new float[2];
					if ( trackPath.intersect( prepare, r.range) == false) {
						r  = null;
					} else {
						String p =
						    instance.name;
						if (p.indexOf("_asc") != -1) {
							r.slopeDirection    = 1;
							// ascending slope inverts the inclination
							r.inclination = -r.inclination ;
						} else if (p.indexOf("_desc") != -1) {
							r.slopeDirection    = 2;
						} else {
							r.slopeDirection    = 0;
						}
						// Kind 3 is a check point and kind 4 the exit check point. findGate looks
						// only at these two, and obstaclesAt skips them.
						r.state = 0;

						if (p.startsWith("cp")) {
							// check point, the exit one is marked separately
							if (p.indexOf("_exit") != -1) {
								r.kind = 4;
							} else {
								r.kind = 3;
							}
						}
					}

					if (r != null) {
						// this gate is placed into the scene
						gates.addElement( r );
					}
				}

			}
		}

		// keep the light positions
		this.lightPoints = new float[lightCount][3];
		// lightPoints is replaced here. combineMeshes later replaces it only when it finds more
		// lights.
		System.arraycopy(lights, 0, lightPoints, 0, lightCount);
		Gate result[] = new Gate[ gates.size() ];
		gates.copyInto(result);
		return result;
	}

	/**
	 * Prepares every mesh of the table.
	 *
	 * @param table meshes by name
	 */
	private static void refreshMeshes(final Hashtable table) {
		Enumeration keys    = table.elements();

		while (keys.hasMoreElements() ) {

			Mesh source    = (Mesh) keys.nextElement();
			source.computeSections();
		}
	}

	/** Difference between highest and lowest y coordinate. */
	private static float heightOf(final float[][] v) {
		float max  = -Float.MAX_VALUE;
		float min  = Float.MAX_VALUE;

		for (int a = 0; a < v.length; a++) {
			max  = Math.max(max, v[a][1]);
			min  = Math.min(min, v[a][1]);
		}

		return max - min;
	}

	/** Inclination in degrees of a slope of the given height over the mesh width. */
	private static float angleOf(final Mesh b, float h) {
		float max  = -Float.MAX_VALUE;
		float min  = Float.MAX_VALUE;

		for (int a = 0; a < b.lowerSection.length; a++) {
			max  = Math.max(max, b.lowerSection[a][0]);
			min  = Math.min(min, b.lowerSection[a][0]);
		}

		float wid  = max - min;
		// Example: height 1 over width 1 gives zM 1.414, acos(0.707) = 0.785 rad, and 0.785 * 360
		// / 6.28 = 45 degrees.
		float zM  = (float) Math.sqrt((h * h) + (wid * wid));
		float a  = Geometry.acosApprox(wid / zM);

		return (float) (a * 360 / 6.28);
	}

	/** Make points directed clockwise when examined x z coordinates */
	private float[][] sortOutline(final Mesh i, final float[][] v) {
		float[][] outline = new float[v.length][];

		for(int s = 0; s < v.length; s++) {
			outline[s]  = new float[] {
			    v[s][0], v[s][2]
			};
		}
		// Order is judged around the mesh position in the x-z plane. Passes repeat until all
		// length-1 adjacent pairs satisfy isClockwise.
		float[] bP = new float[] {
		    i.pose.getPosition()[0], i.pose.getPosition()[2]
		};
		// bubble the points until every neighbouring pair is in order
		int doAdjust = 0;
		do {
			doAdjust = 0;
			for(int a = 0; a < (outline.length - 1); a++) {
				if ( Geometry.isClockwise(outline[a], outline[a + 1], bP) == false ) {
					float[] temps = outline[a];
					outline[a] = outline[a + 1];
					outline[a + 1] = temps;
				} else {
					doAdjust++;
				}
			}
		} while (doAdjust != (outline.length - 1) );

		return outline;
	}

	/** Lowest y coordinate. */
	private static float minY(final float[][] r) {
		float cU = Float.MAX_VALUE;

		for (int a = 0; a < r.length; a++) {
			cU = Math.min(cU, r[a][1]);
		}
		return cU;
	}

	/**
	 * Transforms source set of floats by the pose and saves them back to source array.
	 *
	 * @param data   source array with points to transform
	 * @param pose   object determining transformed position
	 *
	 */
	private static void transformPoints(final float[][] data, final Pose pose) {

		AffineTrans 		 trans = pose.getTransform();
		for (int s = 0; s < data.length; s++ ) {
			// Coordinates pass through fixed point: they are scaled by FixedScale.scale and truncated, so
			// fractions below 1/FixedScale.scale are lost.
			Vector3D  pX   =  new Vector3D( (int) (data[s][0] * FixedScale.scale),
			                                       (int) (data[s][1] * FixedScale.scale),
			                                       (int) (data[s][2] * FixedScale.scale)
			                                     );
			pX  = trans.transform( pX );

			data[s][0] = (float) pX.getX() / FixedScale.scale;
			data[s][1] = (float) pX.getY() / FixedScale.scale;
			data[s][2] = (float) pX.getZ() / FixedScale.scale;
		}
	}

	/**
	 * Looking for mesh information in the catalog, when mesh is a copy
	 * ("_c" in name) it looks for the source mesh.
	 *
	 * @param id  name of the mesh to be searched for
	 */
	private Mesh findMesh(String id) throws Exception {
		if (id.indexOf("_c") == -1) {
			// Without "_c" a missing entry yields null, which loadEntities skips.
			return (Mesh ) this.meshTable.get(id);
		}

		// For example, "tree_c3" resolves to "tree". Everything from the first "_c" on is dropped.
		String sourceId  = id.substring(0, id.indexOf("_c"));
		Mesh source = (Mesh) this.meshTable.get(sourceId);
		if (source == null) {
			throw new Exception("Mesh " + id + " has no source mesh.");
		}

		return source;
	}

	/** Copies geometry of the catalog mesh of the same name. */
	private void  copyGeometry(Mesh target) throws Exception {
		Mesh source    = this.findMesh(target.name);
		// The entity mesh gets the untransformed geometry of its catalog mesh, and its own pose
		// places it.
		target.setVertices( source.getVertices() );
		target.setUvs( source.getUvs() );
		target.setNormals( source.getNormals() );
		target.setPaletteIndices( source.getPaletteIndices() );
	}

	/**
	 * Looking into mesh identifier whether it is about animated object or not.
	 *
	 * @param id  name of the mesh to be looked into
	 *
	 * @return true if mesh is static and will not be transformed later on
	 */
	public static boolean isStatic(String id) {
		// Names containing _vert, _horiz or _rot are animated. Everything else counts as static.
		return (id.indexOf("_vert") == -1 &&
		        id.indexOf("_horiz") == -1 &&
		        id.indexOf("_rot") == -1);
	}

	/** Finds a check point gate at the given position of the current chunk. */
	public Gate findGate(float x, float z) {
		for (int s = 0; this.gateChunks != null && s < this.gateChunks[this.camIndex].length; s++) {
			Gate r = this.gateChunks[this.camIndex][s];

			if ( r.kind != 3 &&  r.kind != 4) {
				continue;
			}

			// Ranges are half-open: the lower end is included and the upper end excluded.
			if (x < r.range[0] || x >= r.range[1]) {
				continue;
			}
			// A gate is a hit when either z or z + heroSize lies between its lower and upper edge
			// at x.
			if ((z <= r.upperAt(x) && z >= r.lowerAt(x)) ||
			    (z + FixedScale.heroSize <= r.upperAt(x) && z + FixedScale.heroSize >= r.lowerAt(x))
			   ) {
				return r;
			}
		}

		return null;
	}

	/** Enemies of the current chunk at the given path position. */
	public Enemy[] hazardsAt(float z) {
		Vector ho = new Vector();
		// Returns null when nothing matches. visibleHazards returns an empty array instead.
		Enemy[] hz = null;
		for (int s = 0; this.chunkHazards != null && s < this.chunkHazards[ this.camIndex ].length; s++) {
			if (z < this.chunkHazards[ this.camIndex ][s].getRange()[0] ||
			    z >= this.chunkHazards[ this.camIndex ][s].getRange()[1]) {
				continue;
			}

			ho.addElement( this.chunkHazards[ this.camIndex ][s] );
		}
		if (ho.size() > 0) {
			hz  = new Enemy[ ho.size() ];
			ho.copyInto(hz);
		}

		return hz;
	}

	/** Items of the current chunk at the given path position, not yet collected. */
	public Item[] itemsAt(float z) {
		Vector ho = new Vector();
		Item[] hz = null;
		for (int s = 0; this.itemChunks != null &&
		        this.itemChunks[ this.camIndex ] != null && s < this.itemChunks[ this.camIndex ].length; s++) {
			int idx = this.itemChunks[ this.camIndex ][s];
			if ( this.itemList[ idx ] == null ||
			     this.itemCollected[ idx ] == true) {
				continue;
			}

			Item i = this.itemList[ idx ];
			if (z < i.getRange()[0] ||
			    z >= i.getRange()[1]) {
				continue;
			}

			ho.addElement( this.itemList[ idx ] );
		}
		if (ho.size() > 0) {
			hz  = new Item[ ho.size() ];
			ho.copyInto(hz);
		}

		return hz;
	}

	/** Marks the item as collected. */
	public void collect(Item item) {
		for (int s = 0; this.itemList != null && s < this.itemList.length; s++) {
			// Items are matched by reference, and an unknown item is ignored.
			if (this.itemList[s] != item) {
				continue;
			}
			this.itemCollected[s] = true;
			return;
		}
	}

	/** Selects the chunk for the path position and returns its obstacles there, sorted. */
	public Character[] obstaclesAt(float z) {
		Vector h  = new Vector();
		Character[] obstacles = null;
		// get one of the map chunk
		this.camIndex = (int) (z / this.stepScale);
		if (this.camIndex >= this.obstacleChunks.length) {
			this.camIndex = this.obstacleChunks.length - 1;
		}
		// test the list of obstacles
		for (int s = 0; this.obstacleChunks != null && s < this.obstacleChunks[ this.camIndex ].length; s++) {
			Character ch = this.obstacleChunks[ this.camIndex ][s];
			if (z < ch.getRange()[0] ||
			    z >= ch.getRange()[1]) {
				continue;
			}
			// check points are not obstacles
			if (ch.kind == 3 ||
			    ch.kind == 4
			   ) {
				continue;
			}

			h.addElement( ch );
		}

		// check the gates as well
		for (int s = 0; this.gateChunks != null && s < this.gateChunks[ this.camIndex ].length; s++) {
			Gate ch = this.gateChunks[ this.camIndex ][s];
			if (z < ch.range[0] ||
			    z >= ch.range[1]) {
				continue;
			}
			// check points are not obstacles
			if (ch.kind == 3 ||
			    ch.kind == 4
			   ) {
				continue;
			}

			// Each matching gate is wrapped in a new Character on every call.
			h.addElement( new Character( ch ) );
		}

		if (h.size() > 0) {
			obstacles  = new Character[h.size()];
			h.copyInto(obstacles);
		}

		if (obstacles != null) {
			// The result ends in descending order of depthAt at z.
			sortObstacles(obstacles, z);
		}
		return obstacles;
	}

	/** Enemies of the current chunk that are neither destroyed nor hidden. */
	public Enemy[] visibleHazards() {
		Vector h  = new Vector();
		for(int s = 0; chunkHazards != null && s < chunkHazards[ camIndex ].length; s++) {
			if ( chunkHazards[ camIndex ][s].dead == true
			     || chunkHazards[ camIndex ][s].visible  == false
			   ) {
				continue;
			}
			h.addElement( chunkHazards[ camIndex ][s] );
		}
		Enemy[] visibleInChunk = new Enemy[ h.size() ];
		h.copyInto(visibleInChunk);
		return visibleInChunk;
	}

	/** Update all objects inside active chunk */
	public void  update(float s) {
		// Only the chunk at camIndex is advanced here.
		for (int a = 0; this.obstacleChunks != null && a < this.obstacleChunks[ this.camIndex ].length; a++) {
			this.obstacleChunks[ this.camIndex ][a].animate();
		}

		for (int a = 0; this.chunkHazards != null && a < this.chunkHazards[ this.camIndex ].length; a++) {
			this.chunkHazards[ this.camIndex ][a].update( s );
		}
		for(int a = 0; this.itemChunks != null &&
		        this.itemChunks[ this.camIndex ] != null && a < this.itemChunks[ this.camIndex ].length; a++) {
			if (this.itemList[ this.itemChunks[ this.camIndex ][a] ] != null) {
				this.itemList[ this.itemChunks[ this.camIndex ][a] ].animate();
			}

		}
	}

	/**
	 * Collects the lights close to the camera and places the hero shadows.
	 *
	 * @param heroPos - hero position
	 * @param heightOffset - height offset of the lights relative to the hero
	 * @param castShadows - whether shadows are calculated
	 */
	public void updateTracking(float[] heroPos, float heightOffset, boolean castShadows) {
		int[] r    = new int[9];
		if (shadowMeshes != null) {
			// a triangle with no area hides the shadow
			int[] zeroTriangle = new int[9];
			for(int a = 0; a < shadowMeshes.length; a++) {
				System.arraycopy(zeroTriangle, 0, shadowMeshes[a].getVertices(),
						0, 9 );
			}
			this.shadowCount = 0;
			// Fresh zero states mean that only shadows placed during this call are drawn.
			shadowState  = new byte[shadowMeshes.length];
		}

		// camera position and orientation in world coordinates
		float[] cP =  FixedScale.camera.pose.getPosition();
		float[] cO =  FixedScale.camera.pose.getQuaternion();
		// area visible close to the camera
		float[][] hT   = Geometry.projectQuad(cP, cO,
		                                      65  + (29 + 7), 0.01f, 31.9f);
		if (hT   == null) {
			return;
		}

		int layer = 0;
		// lights in the visible area
		Vector cT = new Vector();
		for (int s = 0; s < lightPoints.length; s++) {
			if ( Geometry.isPointInQuad(
			            new float[] {
			                lightPoints[s][0], lightPoints[s][2],
			            },
			            hT
			        ) == false) {
				continue;
			}
			// only lights near the hero height
			if (lightPoints[s][1] > heroPos[1] + heightOffset + 1  ||
			    lightPoints[s][1] < heroPos[1] + heightOffset - 1
			   ) {
				// Lights more than 1 unit above or below heroPos[1] + heightOffset are skipped.
				continue;
			}


			cT.addElement(lightPoints[s]);
			// The break comes after the add, so the light that meets layer 4 is still kept.
			if (layer >= 4) {
				break;
			}

			// When both shadow slots are taken, further lights still count toward layer.
			if (shadowMeshes == null || this.shadowCount >= 2) {
				layer++;
				continue;
			}
			if (castShadows == true) {
				float[] hA  = new float[] {
				    heroPos[0] - lightPoints[s][0],
				    heroPos[2] - lightPoints[s][2]
				};
				float len   = Geometry.length(hA);
				// cost is the cosine of the angle between the light-to-hero vector and the z axis
				// in x-z. A hero straight ahead along z gives cost 1 and angle 0, so the shadow is
				// drawn twice.
				float cost = hA[1] / len;
				float angle  = Geometry.acosApprox(cost);
				// number of times the shadow is drawn depends on the light angle
				double ang = Math.toDegrees(angle);
				if (ang < 45 && ang > -45) {
					this.shadowState[ this.shadowCount ] =  (byte) 2;
				} else if ((ang >= 45 && ang < 60 + 15) ||
				           (ang <= -45 && ang > -(60 + 15))
				          ) {
					this.shadowState[ this.shadowCount ] =  (byte) 1;
				} else {
					this.shadowState[ this.shadowCount ] =  (byte) 0;

				}

				float[] lightOffset = new float[] {
				    heroPos[1]  - lightPoints[s][1],
				    heroPos[2]  - lightPoints[s][2],
				};
				// A hero at or above the light height casts no shadow, and the slot is not
				// advanced, so a later light can use it.
				if (lightOffset[0] >= 0) {
					// light is not above the hero, no shadow
				} else {
					len   = Geometry.length(lightOffset);
					// Example: the light 1 above and 1 behind the hero gives acos(0.707) = 45
					// degrees, and tan 45 = 1, so shIst = |heightOffset|.
					float shIst = (float) (heightOffset * Math.tan(Geometry.acosApprox(-lightOffset[0] / len)));
					shIst = Math.abs(shIst);
					// shadow is turned by the light angle with a little jitter
					float[] dp;
					float[] shadowPos;
					if (hA[0] >= 0) {
						dp = Geometry.eulerToQuat(0, (float) Math.toDegrees(angle) + Geometry.randomInt(0, 2) - 1f, 0);
						shadowPos = new float[] {
						    heroPos[0] + (float) ((shIst) * Math.tan(angle)),
						    heroPos[1] ,
						    heroPos[2] + shIst,
						};
					} else {
						dp = Geometry.eulerToQuat(0, -(float) Math.toDegrees(angle) + Geometry.randomInt(0, 2) - 1f, 0);
						shadowPos = new float[] {
						    heroPos[0] - (float) ((shIst) * Math.tan(angle)),
						    heroPos[1] ,
						    heroPos[2] + shIst,
						};
					}

					// With the defaults of 0.1 for both radius and softness, only shIst of 0 or
					// less gets the full 1/cost scale. A shIst of 0.05 falls in the middle band,
					// and anything above 0.1 is hidden.
					if (shIst > this.shadowRadius) {
						// too far, no shadowing
						System.arraycopy( r, 0, shadowMeshes[ this.shadowCount ].getVertices(), 0, 9);
					} else if (shIst + this.shadowSoftness > this.shadowRadius) {
						// near the limit, the shadow is shortened
						System.arraycopy( shadowBase, 0, shadowMeshes[ this.shadowCount ].getVertices(), 0, 9);
						// Example: shIst 0.05 gives 0.1 / 0.15 = 0.667, divided again by cost.
						float pK =  this.shadowRadius / (shIst + this.shadowSoftness) / cost;
						this.scaleShadow( shadowMeshes[ this.shadowCount ], pK );
					} else {
						System.arraycopy( shadowBase, 0, shadowMeshes[ this.shadowCount ].getVertices(), 0, 9);
						float pK =  1f / cost;
						this.scaleShadow( shadowMeshes[ this.shadowCount ], pK );
					}
					shadowMeshes[ this.shadowCount ].pose.setPose( shadowPos, dp);
					layer++;
					this.shadowCount++;
				}
			}
		}

		visiblePoints = new float[cT.size()][];
		cT.copyInto(visiblePoints);
	}

	/**
	 * Scales the shadow triangle by factor over z axis.
	 *
	 * @param dstMesh mesh to change scale of
	 * @param pK scale ratio
	 */
	private void scaleShadow(Mesh dstMesh, float pK) {
		// Indices 2, 5 and 8 are the z components of the three vertices. The x and y values stay
		// as copied from shadowBase.
		dstMesh.getVertices()[2] = (int)  (pK  *  shadowBase[2]);
		dstMesh.getVertices()[5] = (int)  (pK  *  shadowBase[5]);
		dstMesh.getVertices()[8] = (int)  (pK  *  shadowBase[8]);
	}

	/** Sorts the obstacles by their depth at the path position */
	private static void sortObstacles(Character[] list, float s) {
		for(int a = 0; a < list.length; a++) {
			for (int h = 0; h < list.length; h++) {
				// This works like an insertion: each element moves ahead of every earlier,
				// shallower one. Equal depths keep their order, and the cost is quadratic.
				if ( list[a].depthAt(s) > list[h].depthAt(s) && a > h ) {
					Character vO = list[a];
					list[a] = list[h];
					list[h] = vO;
				}
			}
		}
	}

	/**
	 * Renders background layers, fire effects and the current overlay.
	 *
	 * @param g graphic object to what terrain is rendered
	 * @param cam object determining camera position and orientation
	 * @param overlay index of the overlay, negative for none
	 * @param nextOverlay whether the following overlay is used
	 * @param yaw yaw of the overlay in degrees
	 */
	public void render(final Graphics3D g,  final ViewController cam, final int overlay, final boolean nextOverlay, int yaw) {
		// The loop stops at the first missing layer, so a null layer 0 also hides layers 1 and 2.
		for (int l = 0; this.backgroundMeshes != null &&
		        this.backgroundMeshes.length > l && this.backgroundMeshes[l] != null; l++) {
			this.backgroundMeshes[l].render(g, cam, false, true);
			g.flush();
		}

		// fire animated at every light point
		if (this.fireMeshes != null) {
			// The fire frame advances once more than 70 ms have passed.
			if ((FixedScale.now() - this.fireTime) > 70) {
				this.fireTick++;
				this.fireTime = FixedScale.now();
			}

			for (int s = 0; s < this.lightPoints.length; s++) {
				if (this.lightPoints[s] == null) {
					continue;
				}

				// Neighbouring lights show different frames. With 3 meshes, tick 4 and light 2,
				// index 0 is used, and a null frame skips the light for that frame.
				int idx = (this.fireTick + s) % this.fireMeshes.length;
				if (this.fireMeshes[idx] == null) {
					continue;
				}

				this.fireMeshes[idx].pose.setPosition( this.lightPoints[s] );
				this.fireMeshes[idx].render(g, cam, true, false);
			}
		}

		g.flush();
		if (overlay < 0 ) {
			return;
		}
		// render overlay for current mode
		this.overlayYaw = yaw;

		// Overlay is drawn when nextOverlay is false, and overlay + 1 when it is true. If
		// overlay exists but nextOverlay is true, overlay + 1 is tried.
		if (this.overlayMeshes[overlay] != null && nextOverlay == false) {
			this.overlayMeshes[overlay].pose.setYaw(0, this.overlayYaw, 0);
			this.overlayMeshes[overlay].render( g, cam, true, true );
			return;
		} else if (this.overlayMeshes[overlay + 1] != null) {
			if (nextOverlay == false) {
				return;
			}

			this.overlayMeshes[overlay + 1].pose.setYaw(0, this.overlayYaw, 0);
			this.overlayMeshes[overlay + 1].render( g, cam, true, true );
		}
	}

	/** Renders the chunk at the path position; returns counts of layers, entities and render results */
	public int[] renderChunk(Graphics3D g, final ViewController cam, final float modelZ,
	                         final boolean shadow) {
		// The index is clamped to the chunk range. Terrain layers use this index, while the
		// entities below use camIndex from obstaclesAt.
		int chunkIdx = (int) (modelZ / this.stepScale);
		// keep the index inside the chunk range
		if (chunkIdx >= chunkMeshes[0].length ) {
			chunkIdx  = chunkMeshes[0].length - 1;
		}

		if (chunkIdx < 0) {
			chunkIdx = 0;
		}

		int ctr   = 0;
		int cI   = 0;
		int cO = 0;
		if (chunkMeshes[0] != null && chunkMeshes[0][chunkIdx] != null) {
			cO += chunkMeshes[0][chunkIdx].render(g, cam, false, true);
			ctr++;
		}

		g.flush();
		// fire at the lights close to the camera
		if (visiblePoints != null && this.fireMeshes != null) {
			// The threshold is drawn at random between 50 and 100, so fire near the camera
			// flickers unevenly.
			if ((FixedScale.now() - this.fireTime) >
			        Geometry.randomInt(50, 100)) {
				this.fireTick++;
				this.fireTime  = FixedScale.now();
			}

			for (int s = 0; s < visiblePoints.length; s++) {
				if (visiblePoints[s] == null) {
					continue;
				}

				int idx = (this.fireTick + s) % this.fireMeshes.length;
				if (this.fireMeshes[idx] == null) {
					continue;
				}

				this.fireMeshes[idx].pose.setPosition(visiblePoints[s]);
				this.fireMeshes[idx].render(g, cam, true, false);
			}
		}

		// second terrain layer
		if (chunkMeshes[1] != null && chunkMeshes[1][chunkIdx] != null) {
			if (chunkIdx >= chunkMeshes[1].length ) {
				chunkIdx  = chunkMeshes[1].length - 1;
			}
			if (chunkIdx < 0) {
				chunkIdx = 0;
			}

			cO += chunkMeshes[1][chunkIdx].render(g, cam, false, true);
			ctr++;
		}

		// obstacles, enemies and items from this chunk
		for (int s = 0; s < this.obstacleChunks[ camIndex ].length; s++) {
			this.obstacleChunks[ camIndex ][s].mesh.render(g, cam, true, true);
			cI++;
		}

		for (int s = 0; s < this.chunkHazards[ camIndex ].length; s++) {
			if (this.chunkHazards[ camIndex ][s].animation != null) {
				this.chunkHazards[ camIndex ][s].animation.draw( g, cam.getLayout() );
				// effect attached to the enemy
				if (   this.chunkHazards[ camIndex ][s].attackEffect != null &&
				        this.chunkHazards[ camIndex ][s].attackEffect.active == true
				   ) {
					this.chunkHazards[ camIndex ][s].attackEffect.draw(g, FixedScale.camera,
					                                                   this.chunkHazards[ camIndex ][s].animation.transform.getPosition());
				}
				cI++;
			} else if (this.chunkHazards[ camIndex ][s].mesh != null) {
				this.chunkHazards[ camIndex ][s].mesh.render(g, cam, true, true);
				if (   this.chunkHazards[ camIndex ][s].attackEffect != null &&
				        this.chunkHazards[ camIndex ][s].attackEffect.active == true
				   ) {
					this.chunkHazards[ camIndex ][s].attackEffect.draw(g, FixedScale.camera,
					                                                   this.chunkHazards[ camIndex ][s].mesh.pose.getPosition());
				}
				cI++;
			}
		}

		for(int s = 0; this.itemChunks[ this.camIndex ] != null &&
		        s < this.itemChunks[ this.camIndex ].length; s++) {
			if (this.itemList[ this.itemChunks[ this.camIndex ][s] ] != null &&
			    this.itemCollected[ this.itemChunks[ this.camIndex ][s] ] == false // item not collected yet
			   ) {
				this.itemList[ this.itemChunks[ this.camIndex ][s] ].mesh.render(g, cam, true, true);
				cI++;
			}
		}

		g.flush();
		// render terrain top layers
		if (chunkMeshes[2] != null && chunkMeshes[2][chunkIdx] != null) {
			if (chunkIdx >= chunkMeshes[2].length ) {
				chunkIdx  = chunkMeshes[2].length - 1;
			}

			if (chunkIdx < 0) {
				chunkIdx = 0;
			}
			cO += chunkMeshes[2][chunkIdx].render(g, cam, false, true);
			ctr++;
		}

		// shadows are already in place after update step
		if ( shadowMeshes != null ) {
			if ( shadow ) {
				for (int a = 0; a < shadowMeshes.length; a++) {
					if (shadowMeshes[a] != null) {
						// A slot is drawn 0, 1 or 2 times, as set by updateTracking from the light
						// angle.
						for (int s = 0; s < this.shadowState[a]; s++) {
							shadowMeshes[a].render(g, cam, true, false);
						}
					}
				}
			}
		}

		// The array holds the terrain layers drawn, the entities drawn and the sum of the layer
		// render results.
		return new int[] {
		           ctr, cI, cO
		       };
	}

}
