package it.jalritix.navigli.utils;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.util.regex.Pattern;

/**
 * Logic to generate file names in cache or disk
 *
 */
public class NavigliFileNameGenerator implements FileNameGenerator {

	private final static String IMAGE_NAME_REGEX = "\\.{3}$"; // match three dots at the end of the string
	// forward slash character to divide different URL blocks composing the image URL 
	private final static String IMAGE_SEPARATOR = "/";

	// precompiled pattern matching image names ending with "..."
	private final static Pattern IMAGE_NAME_REGEX_PATTERN = Pattern.compile(IMAGE_NAME_REGEX);
	
	/**
	 * The disc cache calls this to name each cached file.
	 */
	@Override
	public String generate(String imageUri) {
		return getImageFileName(imageUri);
	}

	/**
	 * Called to extract the image file name from the image url.
	 * When the url ends with a three-char extension the last segment of the url is returned,
	 * otherwise the hashCode of the entire url is used as the file name
	 * 
	 * @param url
	 * @return null if url is null or empty
	 */
	public static String getImageFileName(String url) {
		if(Utils.isNullOrEmpty(url)) {
			return null;
		} else {
			// check if the last dot of the url precedes a three-char extension
			if(url.lastIndexOf(".")>=0 && url.lastIndexOf(".") == url.length()-4) {
				int separatorIndex = url.lastIndexOf(IMAGE_SEPARATOR);
				if(separatorIndex<0 || separatorIndex+1 == url.length()) {
					// no name after the last separator: keep the url as it is
					return url;
				}
				// Only the text after the last "/" is kept. Urls that differ only in their folders
				// share one file name, and a hash code can be negative, such as "-1234".
				return url.substring(separatorIndex+1);
			} else {
				// no extension found, we return the hash code
				return String.valueOf(url.hashCode());
			} 
		} 
	}
}
