/*
 * Checks CurrentDevice's file helpers on Robolectric's file system. While storage is mounted,
 * cache paths are taken relative to the app's external files directory. Reads fall back to the
 * internal files directory, and so do writes when the external copy cannot be made. Each test
 * starts with storage mounted and records both roots; the rest covers byte and stream round trips,
 * deleting by extension, moving and copying folders, and reading assets and raw resources.
 */
package com.meldelix.toybox.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.meldelix.zjmontopia.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs under a plain Application instead of the manifest's, so the app's own start-up does not
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurrentDeviceFilesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private File external;
	private File internal;

	@Before
	public void mountExternalStorage() {
		// Mounted first, so writes default to external storage and the external root can be
		// asserted on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		external = context.getExternalFilesDir(null);
		internal = context.getFilesDir();
	}

	/**
	 * Creates missing parent folders so files can be placed at any depth in either root.
	 */
	private static void write(File f, String data) throws IOException {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(data);
		w.close();
	}

	@Test
	public void cacheDataIsReadBackFromTheSamePlaceAndDeleted() throws IOException {
		// "café" is four characters but five bytes, since UTF-8 encodes é in two. The file length
		// therefore shows both where and how the text was written.
		assertTrue(CurrentDevice.writeCacheData(context, "a/data.txt", "caf\u00e9"));
		assertEquals(5, new File(external, "a/data.txt").length());
		assertEquals("caf\u00e9", CurrentDevice.readCacheData(context, "a/data.txt"));
		assertEquals(5, CurrentDevice.getCacheFileSize(context, "a/data.txt"));
		assertTrue(CurrentDevice.deleteCacheData(context, "a/data.txt"));
		assertFalse(CurrentDevice.doesCacheFileExist(context, "a/data.txt"));
		// Once the file is deleted from every root, reading gives null rather than throwing.
		assertNull(CurrentDevice.readCacheData(context, "a/data.txt"));
	}

	@Test
	public void streamsWritersAndBytesRoundTrip() throws IOException {
		BufferedWriter writer = CurrentDevice.getCacheFileWriter(context, "w.txt");
		writer.write("line");
		writer.close();
		BufferedReader reader = CurrentDevice.getCacheFileReader(context, "w.txt");
		assertEquals("line", reader.readLine());
		reader.close();
		OutputStream out = CurrentDevice.getCacheFileOutputStream(context, "s.bin");
		out.write(7);
		out.close();
		InputStream in = CurrentDevice.getCacheFileInputStream(context, "s.bin");
		assertEquals(7, in.read());
		in.close();
		assertTrue(CurrentDevice.writeCacheDataAsBytes(context, "b.bin", new byte[] {1, 2}));
		assertArrayEquals(new byte[] {1, 2}, CurrentDevice.readCacheDataAsBytesSafely(context, "b.bin"));
		// Byte writes also land in the external root.
		assertTrue(new File(external, "b.bin").exists());
	}

	/**
	 * The timeout ends the test if a read with a size of zero does not stop.
	 */
	@Test(timeout = 10000)
	public void aSizeOfZeroStillReadsTheWholeStream() throws IOException {
		assertTrue(CurrentDevice.writeCacheDataAsBytes(context, "empty.bin", new byte[0]));
		assertArrayEquals(new byte[0], CurrentDevice.readCacheDataAsBytes(context, "empty.bin"));
		byte[] data = new byte[10000];
		// Only the last byte is set, so a read that stops short of 10000 bytes would not match.
		data[9999] = 9;
		assertArrayEquals(data, CurrentDevice.readDataAsBytes(new ByteArrayInputStream(data), 0));
	}

	@Test
	public void readsFallBackFromExternalToInternal() throws IOException {
		write(new File(internal, "old.txt"), "old");
		// Nothing external exists yet, so the read finds the internal copy.
		assertEquals("old", CurrentDevice.readCacheData(context, "old.txt"));
		assertTrue(CurrentDevice.doesCacheFileExist(context, "old.txt"));
		assertEquals(0, CurrentDevice.getCacheFileSize(context, "old.txt"));
		write(new File(external, "old.txt"), "x");
		// With copies in both roots, this lookup returns the internal one.
		assertEquals(new File(internal, "old.txt"), CurrentDevice.getExistingCacheFile(context, "old.txt", 2));
		assertTrue(CurrentDevice.deleteCacheData(context, "old.txt"));
		// Deleting removes the file from both roots.
		assertFalse(new File(internal, "old.txt").exists() || new File(external, "old.txt").exists());
	}

	@Test
	public void writesFallBackToInternalWhenExternalCannotHoldTheFile() throws IOException {
		// A plain file named sub blocks creating the external sub/in folder, which forces the
		// internal fallback.
		assertTrue(new File(external, "sub").createNewFile());
		assertTrue(CurrentDevice.writeCacheData(context, "sub/in/x.txt", "in"));
		assertEquals("in", CurrentDevice.readCacheData(context, "sub/in/x.txt"));
		assertTrue(new File(internal, "sub/in/x.txt").exists());
		CurrentDevice.getCacheFileOutputStream(context, "sub/in/y.bin").close();
		assertTrue(new File(internal, "sub/in/y.bin").exists());
		// The writer helper gives null here instead of falling back.
		assertNull(CurrentDevice.getCacheFileWriter(context, "sub/in/z.txt"));
	}

	@Test
	public void unmountedExternalStorageLeavesOnlyInternal() throws IOException {
		// With storage removed, writes go to the internal root.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(CurrentDevice.writeCacheData(context, "u.txt", "u"));
		assertTrue(new File(internal, "u.txt").exists());
	}

	@Test
	public void deleteByExtensionMatchesTheLastSuffixExactly() throws IOException {
		File dir = new File(internal, "d");
		write(new File(dir, "a.tar.gz"), "a");
		write(new File(dir, "b.JPG"), "b");
		write(new File(dir, "c.gz/inner.txt"), "c");
		// a.tar.gz goes, and so does the folder c.gz with its contents. b.JPG stays, since only
		// the last suffix is compared.
		assertTrue(CurrentDevice.deleteFilesWithExtension(dir, "gz"));
		assertArrayEquals(new String[] {"b.JPG"}, dir.list());
		// Given a file instead of a folder, the call returns false.
		assertFalse(CurrentDevice.deleteFilesWithExtension(new File(dir, "b.JPG"), "JPG"));
	}

	@Test
	public void moveAndCopyCreateTheTargetFolder() throws IOException {
		File from = new File(internal, "from");
		write(new File(from, "f.txt"), "f");
		write(new File(from, "sub/g.txt"), "g");
		File to = new File(internal, "to/deep");
		// The target's missing parent folders are created and sub-folders move with their files.
		// The source folder is left empty but present.
		assertTrue(CurrentDevice.moveFiles(from, to));
		assertEquals(0, from.list().length);
		// Read through the cache helper, which finds it in the internal root.
		assertEquals("g", CurrentDevice.readCacheData(context, "to/deep/sub/g.txt"));
		File copy = new File(internal, "copy");
		// Copying into a folder keeps the source and creates the folder.
		assertTrue(CurrentDevice.copyFile(new File(to, "f.txt"), copy));
		assertEquals("f", CurrentDevice.readCacheData(context, "copy/f.txt"));
		assertTrue(new File(to, "f.txt").exists());
		// The source was moved away, so copying it fails.
		assertFalse(CurrentDevice.copyFile(new File(from, "f.txt"), copy));
	}

	@Test
	public void assetsAndRawResourcesAreRead() throws IOException {
		String asset = "images/android-logo-mask.png";
		byte[] png = CurrentDevice.readAssetDataAsBytes(context, asset);
		assertEquals(CurrentDevice.getAssetFileSize(context, asset), png.length);
		// A PNG file starts with one byte and then "PNG", hence characters 1 to 3.
		assertEquals("PNG", CurrentDevice.readAssetFile(context, asset).substring(1, 4));
		assertTrue(CurrentDevice.doesAssetOrCacheFileExist(context, "images/", "android-logo-mask.png"));
		assertNull(CurrentDevice.readAssetDataAsBytesSafely(context, "none.txt"));
		assertFalse(CurrentDevice.doesAssetOrCacheFileExist(context, "none.txt"));
		// A WAV file starts with "RIFF".
		assertTrue(CurrentDevice.readResourceFile(context, R.raw.bgm01).startsWith("RIFF"));
		// The reported size equals the raw file's length in the source tree.
		assertEquals(new File("src/main/res/raw/bgm01.wav").length(), CurrentDevice.getResourceFileSize(context, R.raw.bgm01));
	}
}
