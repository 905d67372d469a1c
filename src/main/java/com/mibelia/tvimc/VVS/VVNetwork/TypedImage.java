package com.mibelia.tvimc.VVS.VVNetwork;

import retrofit.mime.TypedByteArray;

/**
 * A JPEG multipart file part sent with the given file name (the server reads ids from it).
 */
public class TypedImage extends TypedByteArray {

	private final String fileName;

	public TypedImage(byte[] jpeg, String fileName) {
		super("image/jpeg", jpeg);
		this.fileName = fileName;
	}

	@Override
	public String fileName() {
		return fileName;
	}
}
