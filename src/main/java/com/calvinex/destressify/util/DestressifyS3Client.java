/*
 * Wraps one AmazonS3 client set to ENDPOINT and adds bucket listing, single-object upload, and
 * downloads into local files. The summary-based download decides whether a transfer is needed. It
 * downloads when the local file is missing, when it is older than the server copy, or when its MD5
 * hex digest differs from the object's ETag. That method then hands off to the key-based download,
 * which does the actual GET or, for keys without a dot, creates a directory. Both constructors
 * apply the same endpoint, so which one is used only changes the credentials.
 */
package com.calvinex.destressify.util;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Wraps an AmazonS3 client pinned to the us-west-2 endpoint unless ENDPOINT names another.
 * Downloads are skipped when the local copy already looks current.
 */
public class DestressifyS3Client
{
	private static final String TAG = DestressifyS3Client.class.getSimpleName();
	
	static {
		// Set in a static initializer so the property exists before any client here fetches an
		// object; the SDK reads it to skip its own MD5 check of downloaded content.
		System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");
	}
	
	/**
	 * The system property "destressify.s3.endpoint" points the clients at another S3 server.
	 */
	private static final String ENDPOINT = System.getProperty("destressify.s3.endpoint", "https://s3-us-west-2.amazonaws.com");
	
	private final AmazonS3 _s3;
	/**
	 * Uppercase digits indexed by nibble value, used by hexEncode.
	 */
	private final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public DestressifyS3Client(Context ctx) {
		_s3 = new AmazonS3Client();
		_s3.setEndpoint(ENDPOINT);
	}
	
	public DestressifyS3Client(Context ctx, String accessKey, String secretKey) {
		// Credentials are built from the two strings as given; the Context argument is not read.
		_s3 = new AmazonS3Client(getAWSCredentials(ctx, accessKey, secretKey));
		_s3.setEndpoint(ENDPOINT);
	}
	
	private static AWSCredentials getAWSCredentials(Context ctx, String accessKey, String secretKey) {
		return new BasicAWSCredentials(accessKey, secretKey);
	}
		
	public List<S3ObjectSummary> listObjects(String bucket) throws IOException {
		return _s3.listObjects(new ListObjectsRequest().withBucketName(bucket)).getObjectSummaries();
	}
	
	public List<S3ObjectSummary> listObjects(String bucket, String prefix) throws IOException {
		return _s3.listObjects(new ListObjectsRequest().withBucketName(bucket).withPrefix(prefix)).getObjectSummaries();
	}

	public AmazonS3 getS3() {
		return _s3;
	}
	
	public boolean download(S3ObjectSummary object, File target) throws IOException {
		boolean success = false;
		String key = object.getKey();
		String bucket = object.getBucketName();
		
		if (!target.exists()) {
			Log.d(TAG, String.format("Downloading %s because file does not exist locally.", object.getKey()));
			// Passing the ETag makes the GET conditional on the object still having the tag seen
			// in this listing.
			success = download(key, target, bucket, object.getETag());
		}
		else {
			Date localTime = new Date(target.lastModified());
			Date serverTime = object.getLastModified();
			// A local file modified at or after the server time falls through to the checksum test
			// instead of being fetched.
			if (localTime.before(serverTime)) {
				Log.d(TAG, String.format("Downloading %s because server timestamp is newer. local=%s server=%s", object.getKey(), localTime, serverTime));
				success = download(key, target, bucket, object.getETag());
			}
			else {
				// For example, a local file newer than the server copy whose digest matches the
				// ETag is left alone, and the method returns false without any request.
				String localMD5 = digest(target);
				String serverMD5 = object.getETag();
				if (!localMD5.equalsIgnoreCase(serverMD5)) {
					Log.d(TAG, String.format("Downloading %s because checksum does not match. local=%s, server=%s", object.getKey(), localMD5, serverMD5));
					success = download(key, target, bucket, object.getETag());	
				}
			}
		}
		
		// False both when no download was needed and when a conditional GET returned nothing.
		return success;
	}
	
	public boolean download(String key, File target, String bucket, String hash) throws IOException {
		boolean success = true;
		GetObjectRequest req = new GetObjectRequest(bucket, key);
		// With a matching-ETag constraint, the SDK's getObject returns null if the server object's
		// ETag differs, which turns into a false result below.
		if (hash != null) req.setMatchingETagConstraints(Arrays.asList(hash));
		
		// Keys with no dot anywhere are treated as folder markers, so nothing is fetched for them.
		if (isFileObject(key)) {
			Log.d(TAG, "Downloading " + key);
			// Parent directories must exist before the SDK can write the target file.
			target.getParentFile().mkdirs();
			ObjectMetadata obj = _s3.getObject(req, target);
			success = obj != null;
		}
		else {
			// A folder key only creates the local directory and still reports success.
			target.mkdirs();
		}
		
		return success;
	}
	
	private boolean isFileObject(String key) {
		// For example, "audio/rain.mp3" has a dot and is a file, while "audio/" has none and is a
		// folder.
		final int pos = key.lastIndexOf('.');
		return pos >= 0;
	}
	
	public boolean upload(String key, File source, String bucket) throws IOException {
		PutObjectRequest req = new PutObjectRequest(bucket, key, source);
		PutObjectResult result = _s3.putObject(req);
		return result != null;
	}
	
	private String digest(File file) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[4096];
			InputStream in = new FileInputStream(file);
			int x = 0;
			
			try {
				// read returns -1 only at end of stream, so a zero-length read just updates
				// nothing and the loop continues.
				while ((x = in.read(buffer)) >= 0) {
					md5.update(buffer, 0, x);
				}
			} finally {
				in.close();
			}
			
			return hexEncode(md5.digest());
		} catch (NoSuchAlgorithmException e) {
			// This should never happen, MD5 is expected to be available.
			Log.wtf(TAG, e);
		} catch (IOException e) {
			Log.e(TAG, "Unable to compute file checksum", e);
		}
		
		// Reached only after a failure has been logged; the caller compares this empty string like
		// any other digest.
		return "";
	}
	
	private String _hexEncode(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			final int b0 = bytes[i] & 0xF;
			final int b1 = (bytes[i] >> 8) & 0xF;
			sb.append(Character.forDigit(b1, 16));
			sb.append(Character.forDigit(b0, 16));
		}
		
		return sb.toString();
	}
	
	private String hexEncode(byte[] bytes) {
		// Two hex characters per byte, so a 16-byte MD5 digest becomes 32 characters.
		char[] hexChars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF stops sign extension, so byte -1 becomes 255 and encodes as "FF"
			// rather than indexing out of range.
			final int b = bytes[i] & 0xFF;
			// High nibble first: byte 0x3F gives '3' here and 'F' below.
			hexChars[i * 2] = hexArray[b >>> 4];
			hexChars[i * 2 + 1] = hexArray[b & 0x0F];
		}
		
		return new String(hexChars);
	}
}
