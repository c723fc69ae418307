/*
 * Copies the shipped saves once per install and records that in a private preferences flag. DoSmth
 * checks the flag, walks the asset folder through copyFolder, which recurses per subfolder and
 * calls copyFile per file, and sets the flag only after the whole walk succeeds.
 */
package com.savegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Restores the saves that ship with the app: at the first start every file under the assets
 * folder "saves/" is copied into the app's data directory, keeping its relative path. Later
 * starts keep the player's own saves.
 */
public class SavesRestoring {
	private static final String ASSET_DIR = "saves";
	private static final String PREF_NAME = "savegame";
	private static final String PREF_RESTORED = "restored";

	public static void DoSmth(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Once the flag is set, later starts return here without touching any file.
		if (pref.getBoolean(PREF_RESTORED, false)) return;
		try {
			copyFolder(context.getAssets(), ASSET_DIR, new File(context.getApplicationInfo().dataDir));
			// The flag is written only after every file is copied, so a failed copy is tried again
			// at the next start and overwrites whatever it wrote.
			pref.edit().putBoolean(PREF_RESTORED, true).commit();
		} catch (IOException e) {
			Log.e("SavesRestoring", "saves not restored", e);
		}
	}

	// An asset path that lists nothing is a file (or an empty folder, which holds nothing to copy).
	private static void copyFolder(AssetManager assets, String path, File target) throws IOException {
		for (String name : assets.list(path)) {
			String child = path + "/" + name;
			// A child that lists entries is walked into, with a matching subfolder of target:
			// saves/files/b.sav ends up as files/b.sav under dataDir.
			if (assets.list(child).length > 0) {
				copyFolder(assets, child, new File(target, name));
			} else {
				copyFile(assets, child, new File(target, name));
			}
		}
	}

	private static void copyFile(AssetManager assets, String path, File target) throws IOException {
		// The parent folders are made first, because a nested save's folder may not exist yet.
		target.getParentFile().mkdirs();
		InputStream in = assets.open(path);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read returns -1 at the end of the asset.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
