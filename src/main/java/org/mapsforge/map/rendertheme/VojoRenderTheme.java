package org.mapsforge.map.rendertheme;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.core.util.IOUtils;

/**
 * A render theme read from the app's assets. The constructor fails when the asset is missing, so
 * the caller can fall back to a built-in theme.
 */
public class VojoRenderTheme implements XmlRenderTheme {

	private final AssetManager assets;
	private final String fileName;

	public VojoRenderTheme(Context context, String fileName) throws FileNotFoundException {
		this.assets = context.getAssets();
		this.fileName = fileName;
		IOUtils.closeQuietly(getRenderThemeAsStream());
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return null;
	}

	/**
	 * The theme uses no symbol files, so no path is needed.
	 */
	@Override
	public String getRelativePathPrefix() {
		return "";
	}

	@Override
	public InputStream getRenderThemeAsStream() throws FileNotFoundException {
		try {
			return assets.open(fileName);
		} catch (IOException e) {
			throw new FileNotFoundException(fileName);
		}
	}
}
