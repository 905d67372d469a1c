package com.mibelia.tvimc.VVS.VVNetwork;

import java.io.File;

import retrofit.mime.TypedFile;

/**
 * An MP4 multipart file part read from file and sent with the given file name (the server reads
 * ids from it).
 */
public class TypedVideo extends TypedFile {

	private final String fileName;

	public TypedVideo(String fileName, File file) {
		super("video/mp4", file);
		this.fileName = fileName;
	}

	@Override
	public String fileName() {
		return fileName;
	}
}
