/*
 * Loads one book's serialized index on its own thread. run opens the index entry through
 * Utility.getBookData and deserializes an RTMBook, letting only classes from listed packages
 * resolve. It then stamps the source path and puts the book into the shared map under the given
 * index. On any failure the error is printed and no entry is added, so callers must join the
 * thread before reading the map.
 */
package com.eh.rtm.book;

import com.dalnevo.readtome.utility.Utility;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReadEhBookIndex extends Thread{

	String filePath= null;
	Map jsonMap = null;
	int index = 0;

	private static final List<String> INDEX_PACKAGES = Arrays.asList(
			"com.eh.rtm.book", "java.lang", "java.util");

	/**
	 * Strips array prefixes, then checks for an exact package match. For example,
	 * "[Lcom.eh.rtm.book.Page;" gives package com.eh.rtm.book, which is allowed. "[I" returns true
	 * early, and java.util.concurrent classes are rejected.
	 */
	public static boolean isIndexClass(String className) {
		int i = 0;
		while (i < className.length() && className.charAt(i) == '[') {
			i++;
		}
		String name = className;
		if (i > 0) {
			if (i >= className.length() || className.charAt(i) != 'L') {
				return true;
			}
			name = className.substring(i + 1, className.length() - 1);
		}
		int dot = name.lastIndexOf('.');
		String pkg = dot < 0 ? "" : name.substring(0, dot);
		return INDEX_PACKAGES.contains(pkg);
	}
	
	
	public ReadEhBookIndex(String filePath,Map jsonMap,int index){
		this.filePath = filePath;
		this.jsonMap = jsonMap;
		this.index = index;
	}
	
	@Override
	public void run() {
		ObjectInputStream objectinputstream = null;
		RTMBook rtmBook = null;
		
		
		try {
		objectinputstream = new ObjectInputStream(Utility
				.getBookData(filePath,
						"index.eh.obj")) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// Every class named in the stream, nested collections included, passes this check.
				// A rejected one aborts readObject with InvalidClassException, an IOException
				// caught below.
				if (!isIndexClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in book index");
				}
				return super.resolveClass(desc);
			}
		};
		rtmBook = (RTMBook) objectinputstream.readObject();
		rtmBook.setBookSrc(filePath);
		jsonMap.put(index, rtmBook);

		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			System.out.println(cnfe.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the stream returned by getBookData.
			if (objectinputstream != null){
				try {
					objectinputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	

}
