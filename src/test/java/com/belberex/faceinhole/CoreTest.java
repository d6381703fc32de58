/*
 * Exercises the app's core helpers one at a time: the photo and video download queues,
 * HttpConnection and ScenariosUtils thumbnail caching, zip extraction through Decompress and
 * ZipManager, ChunkedByteBlob, and the scenario and video databases. setUp calls StandIn.up() and
 * builds the main activity, which supplies a context, AppSettings.internalDataRoot and the static
 * databases the tests use. Queue results come back through listener method references into Vector
 * lists, which are synchronized, and the test polls them with StandIn.waitFor or sleeps. Tests
 * that need failures call StandIn.down() and call StandIn.up() again in finally, so later tests
 * see a working network.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.belberex.faceinhole.core.ChunkedByteBlob;
import com.belberex.faceinhole.core.Decompress;
import com.belberex.faceinhole.core.HttpConnection;
import com.belberex.faceinhole.core.PhotoListener;
import com.belberex.faceinhole.core.PhotoManager;
import com.belberex.faceinhole.core.VideoServerListener;
import com.belberex.faceinhole.core.VideoServerManager;
import com.belberex.faceinhole.core.ZipManager;
import com.belberex.faceinhole.model.FihPhoto;
import com.belberex.faceinhole.model.Scenario;
import com.belberex.faceinhole.model.Video;
import com.belberex.faceinhole.utils.ScenariosUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreTest {
	private Faceinhole fih;

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
	}

	/**
	 * The fields the photo manager builds its URLs from: server becomes the host prefix, and
	 * folder and id make up the path, as the three expected URLs show.
	 */
	private static FihPhoto beach() {
		FihPhoto photo = new FihPhoto();
		photo.id = "beach01";
		photo.server = "s1";
		photo.folder = "201401";
		return photo;
	}

	@Test
	public void photoManagerFetchesThumbBaseAndHole() throws Exception {
		PhotoManager manager = new PhotoManager();
		final List<PhotoManager.QueuePhotoEntry> done = new Vector<PhotoManager.QueuePhotoEntry>();
		PhotoListener listener = done::add;
		manager.postRequestPhoto(listener, PhotoManager.TYPE_THUMB, beach(), 0);
		manager.postRequestPhoto(listener, PhotoManager.TYPE_BASE, beach(), 0);
		// Hole requests take the hole number; here 2 gives the _2 suffix on the file name.
		manager.postRequestPhoto(listener, PhotoManager.TYPE_HOLE, beach(), 2);
		FihPhoto missing = beach();
		missing.id = "nothing";
		// The last two requests are a photo with no file on the server and a null photo; only four
		// results are awaited, and the fourth must be an ERROR with no bitmap.
		manager.postRequestPhoto(listener, PhotoManager.TYPE_BASE, missing, 0);
		manager.postRequestPhoto(listener, PhotoManager.TYPE_BASE, null, 0);
		StandIn.waitFor(() -> done.size() == 4);
		// Results must come back in posting order: a thumb reads the _TN folder, a base the plain
		// folder, and a hole request the plain folder with _ and the hole number.
		assertEquals("http://s1.picturestudio.example/SCENARIOS_GEN_TN/201401/beach01.jpg", done.get(0).request);
		assertEquals("http://s1.picturestudio.example/SCENARIOS_GEN/201401/beach01.jpg", done.get(1).request);
		assertEquals("http://s1.picturestudio.example/SCENARIOS_GEN/201401/beach01_2.jpg", done.get(2).request);
		for (int i = 0; i < 3; i++) {
			assertEquals(PhotoManager.OK, done.get(i).response);
			assertEquals(320, done.get(i).photo.getWidth());
		}
		assertEquals(PhotoManager.ERROR, done.get(3).response);
		assertNull(done.get(3).photo);
		// Stops the manager so nothing is left running after the test.
		manager.stop();
	}

	@Test
	public void stoppedPhotoManagerFetchesNothing() throws Exception {
		PhotoManager manager = new PhotoManager();
		final List<PhotoManager.QueuePhotoEntry> done = new Vector<PhotoManager.QueuePhotoEntry>();
		// Stopped before anything is posted; after half a second the listener still has nothing.
		manager.stop();
		manager.postRequestPhoto(done::add, PhotoManager.TYPE_BASE, beach(), 0);
		Thread.sleep(500);
		assertTrue(done.isEmpty());
	}

	@Test
	public void photoManagerReportsTimeoutAndClearDropsWhatWaits() throws Exception {
		// Down, together with a local socket on port 80 that accepts connections but never
		// answers, gives a request that hangs until the manager's own timeout.
		StandIn.down();
		try (ServerSocket silent = new ServerSocket()) {
			silent.bind(new InetSocketAddress("127.0.0.1", 80));
			PhotoManager manager = new PhotoManager();
			final List<PhotoManager.QueuePhotoEntry> done = new Vector<PhotoManager.QueuePhotoEntry>();
			manager.postRequestPhoto(done::add, PhotoManager.TYPE_BASE, beach(), 0);
			// The pause lets the first request be taken off the queue before the second is posted,
			// so clear() drops only the waiting thumb request.
			Thread.sleep(300);
			manager.postRequestPhoto(done::add, PhotoManager.TYPE_THUMB, beach(), 0);
			manager.clear();
			// Allows up to 30 seconds for the timeout to fire.
			long end = System.currentTimeMillis() + 30000;
			while (done.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals(PhotoManager.TIMEOUT, done.get(0).response);
			// A short wait after the timeout shows that the cleared request never produced a
			// result.
			Thread.sleep(300);
			assertEquals(1, done.size());
			manager.stop();
		} finally {
			StandIn.up();
		}
	}

	@Test
	public void httpConnectionStoresTheThumbnailAndShowsIt() throws Exception {
		// The tags t1 and t2 act as cache keys; the files cachet1 and cachet2 checked below are
		// named cache plus the tag.
		final ImageView full = new ImageView(fih), small = new ImageView(fih);
		full.setTag("t1");
		small.setTag("t2");
		String url = "http://s1.scenarios.example/SCENARIOS_GEN_TN/201401/beach01.jpg";
		// create gets a size of 0 and keeps the full 320-pixel width; bitmap gets 100 and shrinks
		// the image.
		new HttpConnection().create(url, "t1", 0, full);
		new HttpConnection().bitmap(url, "t2", 100, small);
		StandIn.waitFor(() -> full.getDrawable() != null && small.getDrawable() != null);
		assertEquals(320, full.getDrawable().getIntrinsicWidth());
		assertEquals("sampled by ceil(320 / 100)", 80, small.getDrawable().getIntrinsicWidth());
		assertTrue(new File(AppSettings.internalDataRoot, "cachet1").exists());
		assertTrue(new File(AppSettings.internalDataRoot, "cachet2").exists());
	}

	@Test
	public void scenariosUtilsLooksInMemoryThenInTheCategorysFile() throws Exception {
		Bitmap bm = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// Neither file nor memory entry exists yet; storeThumbnail writes the cache file and also
		// keeps this bitmap in memory, as the same-instance check below proves.
		assertFalse(ScenariosUtils.existsFile("u1", 0));
		ScenariosUtils.storeThumbnail(bm, "u1");
		assertTrue(new File(AppSettings.internalDataRoot, "cacheu1").exists());
		ImageView view = new ImageView(fih);
		ScenariosUtils.getThumbnail("u1", 0, view);
		assertSame("a memory hit is shown at once", bm, ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());

		// Category 20 reads files named mycache plus the id instead of cache plus the id, the name
		// MyScenarioTest finds for saved own scenarios.
		assertFalse(ScenariosUtils.existsFile("u2", 20));
		Bitmap mine = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = fih.openFileOutput("mycacheu2", 0)) {
			mine.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(ScenariosUtils.existsFile("u2", 20));
		assertFalse("category 20 only reads mycache files", ScenariosUtils.existsFile("u2", 0));
		final ImageView own = new ImageView(fih);
		ScenariosUtils.getThumbnail("u2", 20, own);
		// A file hit is decoded later rather than at once, so the view has to be polled.
		StandIn.waitFor(() -> own.getDrawable() != null);
		assertEquals(12, own.getDrawable().getIntrinsicWidth());

		// u3 exists only as a file, so its load is delayed; the same view is then asked for u1, a
		// memory hit, before u3 finishes.
		try (FileOutputStream out = new FileOutputStream(new File(AppSettings.internalDataRoot, "cacheu3"))) {
			mine.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView reused = new ImageView(fih);
		ScenariosUtils.getThumbnail("u3", 0, reused);
		ScenariosUtils.getThumbnail("u1", 0, reused);
		// Waiting for u3 to reach memory and then idling the main looper runs any late update for
		// u3; the view must still show u1, because the later request replaced the earlier one.
		StandIn.waitFor(() -> ScenariosUtils.memoryCache.get("u3") != null);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame("a view handed on keeps its newer thumbnail", bm, ((android.graphics.drawable.BitmapDrawable) reused.getDrawable()).getBitmap());
	}

	@Test
	public void videoServerManagerWritesTheDownloadOrReportsTheFailure() throws Exception {
		VideoServerManager manager = new VideoServerManager();
		final List<VideoServerManager.QueueEntry> done = new Vector<VideoServerManager.QueueEntry>();
		VideoServerListener listener = done::add;
		// A successful download is written to video7/video7tmp under the files folder and calls
		// the listener once.
		manager.getVideo(7, "http://videos.scenarios.example/zips/7.zip", listener);
		StandIn.waitFor(() -> done.size() == 1);
		File tmp = new File(fih.getFilesDir(), "video7/video7tmp");
		assertTrue(tmp.length() > 1000);

		// Built with manager.new because QueueEntry is an inner class; enqueue takes it without
		// going through getVideo, and response stays 0 until the manager sets a result, which is
		// what the waits poll for.
		VideoServerManager.QueueEntry missing = manager.new QueueEntry(8, VideoServerManager.OPTION_GET_VIDEO,
				"http://videos.scenarios.example/zips/8.zip", listener);
		manager.enqueue(missing);
		StandIn.waitFor(() -> missing.response != 0);
		assertEquals(VideoServerManager.ERROR, missing.response);

		// With the network down, the same download ends as TIMEOUT rather than ERROR.
		StandIn.down();
		try {
			VideoServerManager.QueueEntry down = manager.new QueueEntry(7, VideoServerManager.OPTION_GET_VIDEO,
					"http://videos.scenarios.example/zips/7.zip", listener);
			manager.enqueue(down);
			StandIn.waitFor(() -> down.response != 0);
			assertEquals(VideoServerManager.TIMEOUT, down.response);
		} finally {
			StandIn.up();
		}
		assertEquals("failures do not call the listener", 1, done.size());

		// Once external storage is mounted, the download goes under the app's external files
		// folder instead.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		manager.getVideo(7, "http://videos.scenarios.example/zips/7.zip", listener);
		StandIn.waitFor(() -> done.size() == 2);
		assertTrue("the app's data folders are made on the way", new File(android.os.Environment.getExternalStorageDirectory(),
				"Android/data/com.belberex.faceinhole/files/.faceinhole/video7/video7tmp").length() > 1000);
		manager.stop();
	}

	/**
	 * Builds a zip in memory; each file entry holds its own name as content, so reading a file
	 * back shows which entry it came from, and names ending in / become folder entries with no
	 * data.
	 */
	private static byte[] zip(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			for (String name : names) {
				z.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					z.write(name.getBytes());
				}
				z.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void decompressKeepsEntriesInsideTheFolder() throws Exception {
		// deep/er/c.txt has no folder entries before it, and ../evil.txt points one level above
		// the target folder.
		byte[] data = zip("a.txt", "sub/", "sub/b.txt", "../evil.txt", "deep/er/c.txt");
		File base = new File(fih.getFilesDir(), "unzip");
		File fromStream = new File(base, "s");
		// Both constructors are tried, from a stream and from a file path, each given a target
		// ending in a slash.
		new Decompress(new ByteArrayInputStream(data), fromStream.getPath() + "/").unzip();
		File zipFile = new File(base, "z.zip");
		try (FileOutputStream out = new FileOutputStream(zipFile)) {
			out.write(data);
		}
		File fromFile = new File(base, "f");
		new Decompress(zipFile.getPath(), fromFile.getPath() + "/").unzip();
		for (File dir : new File[] { fromStream, fromFile }) {
			assertEquals("a.txt", new String(java.nio.file.Files.readAllBytes(new File(dir, "a.txt").toPath())));
			assertEquals("sub/b.txt", new String(java.nio.file.Files.readAllBytes(new File(dir, "sub/b.txt").toPath())));
			assertEquals("no folder entries needed", "deep/er/c.txt", new String(java.nio.file.Files.readAllBytes(new File(dir, "deep/er/c.txt").toPath())));
		}
		// If the ../ entry were followed from s or f it would land in base as evil.txt.
		assertFalse(new File(base, "evil.txt").exists());
	}

	@Test
	public void zipManagerReportsStartSuccessAndError() throws Exception {
		final List<Integer> seen = new Vector<Integer>();
		// Records each message's what on the main looper, in arrival order.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				seen.add(msg.what);
			}
		};
		File out = new File(fih.getFilesDir(), "zipped");
		new ZipManager(handler).create(ZipManager.UNZIP_IS, new ByteArrayInputStream(zip("x.txt")), out.getPath() + "/");
		StandIn.waitFor(() -> seen.size() == 2);
		assertEquals(List.of(ZipManager.DID_START, ZipManager.DID_SUCCEED), new ArrayList<Integer>(seen));
		assertTrue(new File(out, "x.txt").exists());

		seen.clear();
		File zipFile = new File(fih.getFilesDir(), "path.zip");
		java.nio.file.Files.write(zipFile.toPath(), zip("p.txt", "sub/", "sub/q.txt"));
		new ZipManager(handler).create(ZipManager.UNZIP_PATH, zipFile.getPath(), out.getPath() + "/");
		StandIn.waitFor(() -> seen.size() == 2);
		assertEquals(List.of(ZipManager.DID_START, ZipManager.DID_SUCCEED), new ArrayList<Integer>(seen));
		assertEquals("sub/q.txt", new String(java.nio.file.Files.readAllBytes(new File(out, "sub/q.txt").toPath())));

		seen.clear();
		// A stream whose close throws: the unzip itself succeeds, then the failing close adds
		// DID_ERROR after DID_SUCCEED, three messages in all.
		InputStream failsToClose = new ByteArrayInputStream(zip("y.txt")) {
			@Override
			public void close() throws IOException {
				throw new IOException("closed");
			}
		};
		new ZipManager(handler).create(ZipManager.UNZIP_IS, failsToClose, out.getPath() + "/");
		StandIn.waitFor(() -> seen.size() == 3);
		assertEquals(List.of(ZipManager.DID_START, ZipManager.DID_SUCCEED, ZipManager.DID_ERROR), new ArrayList<Integer>(seen));
	}

	@Test
	public void chunkedByteBlobFillsAndWritesInChunks() throws Exception {
		byte[] data = "0123456789".getBytes();
		// 10 bytes in chunks of 4 gives 3 chunks of 4, 4 and 2, so the last chunk is short.
		ChunkedByteBlob blob = new ChunkedByteBlob(10, 4);
		assertEquals(3, blob.totalChunks());
		assertEquals(2, blob.chunk(2).length);
		// Returns at most 3 bytes per read, so fillFrom has to keep reading across chunk borders
		// until all 10 bytes arrive.
		InputStream trickle = new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		blob.fillFrom(trickle);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		blob.writeTo(out);
		assertArrayEquals(data, out.toByteArray());
		try {
			// Five bytes cannot fill a 10-byte blob; the stream ends early and fillFrom reports
			// EOFException.
			new ChunkedByteBlob(10, 4).fillFrom(new ByteArrayInputStream("short".getBytes()));
			fail();
		} catch (EOFException expected) {
		}
		try {
			// A 3-byte blob with 4-byte chunks is refused in the constructor.
			new ChunkedByteBlob(3, 4);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * isOwn 1 marks the user's own scenarios; countUse, timeCreate and timeAccess are the values
	 * the listing and unused queries work from.
	 */
	private static Scenario scenario(String id, int own, int uses, long created, long accessed) {
		Scenario sen = new Scenario();
		sen.scenarioId = id;
		sen.nickname = "n" + id;
		sen.format = "N";
		sen.numHoles = 2;
		sen.isOwn = own;
		sen.countUse = uses;
		sen.timeCreate = created;
		sen.timeAccess = accessed;
		return sen;
	}

	@Test
	public void dbManagerKeepsScenariosAndListsThemInOrder() {
		assertTrue(AppSettings.db.addScenario(scenario("a", 0, 1, 100, 100)));
		AppSettings.db.addScenario(scenario("b", 0, 5, 50, 5000));
		AppSettings.db.addScenario(scenario("c", 0, 1, 200, 100));
		AppSettings.db.addScenario(scenario("m1", 1, 0, 10, 10));
		AppSettings.db.addScenario(scenario("m2", 1, 0, 20, 20));
		assertTrue(AppSettings.db.scenarioExists("a"));
		assertFalse(AppSettings.db.scenarioExists("z"));
		assertNull(AppSettings.db.getScenario("z"));
		Scenario a = AppSettings.db.getScenario("a");
		assertEquals("na", a.nickname);
		assertEquals(2, a.numHoles);
		a.countUse = 9;
		AppSettings.db.updateScenario(a);
		assertEquals(9, AppSettings.db.getScenario("a").countUse);
		assertEquals(List.of("a", "b", "c"), ids(AppSettings.db.getOfflineScenarios()));
		// Only the isOwn 1 rows are listed as mine, m2 with both times at 20 ahead of m1 at 10;
		// the offline list holds the other three.
		assertEquals(List.of("m2", "m1"), ids(AppSettings.db.getMyScenarios()));
		// Traced by value: a now has 9 uses, b was accessed at 5000, and c has 1 use, access 100
		// and the latest creation at 200, and only c is returned.
		assertEquals(List.of("c"), ids(AppSettings.db.getUnusedScenarios(100, 1)));
		// Called with the same arguments, it removes exactly that row.
		AppSettings.db.deleteUnusedPhotos(100, 1);
		assertFalse(AppSettings.db.scenarioExists("c"));
		AppSettings.db.deleteScenario("a");
		assertEquals(List.of("b"), ids(AppSettings.db.getOfflineScenarios()));
	}

	private static List<String> ids(List<Scenario> list) {
		List<String> ids = new ArrayList<String>();
		for (Scenario s : list) {
			ids.add(s.scenarioId);
		}
		return ids;
	}

	@Test
	public void videoDbManagerKeepsVideosBoughtFirst() throws Exception {
		// Video 7 comes from the list the main activity loads; deleting it leaves only the two
		// videos added here.
		StandIn.waitFor(() -> AppSettings.videoDb.videoExists(7));
		AppSettings.videoDb.deleteVideo(7);
		Video old = new Video(), fresh = new Video();
		old.videoid = 1;
		old.order = 10;
		old.title = "old";
		fresh.videoid = 2;
		fresh.order = 20;
		AppSettings.videoDb.addVideo(old);
		AppSettings.videoDb.addVideo(fresh);
		// While neither is bought, fresh comes first; once old is marked bought it moves to the
		// top despite its lower order.
		assertEquals(2, AppSettings.videoDb.getVideos().get(0).videoid);
		old.isbuy = 1;
		AppSettings.videoDb.updateVideo(old);
		assertEquals(1, AppSettings.videoDb.getVideos().get(0).videoid);
		assertEquals("old", AppSettings.videoDb.getVideo(1).title);
		AppSettings.videoDb.deleteVideo(1);
		assertFalse(AppSettings.videoDb.videoExists(1));
		assertNull(AppSettings.videoDb.getVideo(1));
	}
}
