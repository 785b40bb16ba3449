package com.zenvafen.hadoop.pig.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;

/**
 * Joins every field with "|" after turning nulls into empty strings, then returns the Base64 form
 * of the MD5 digest of that text.
 */
public class CoalesceConcatAndMd5 extends EvalFunc<String> {

	@Override
	public String exec(Tuple input) throws IOException {
		String delimiter = "|";
		byte[] digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("md5");
			int noOfFieldsInInput = input.size();
			String allFieldsConcatenated = null;
			String[] allFieldsArray = new String[noOfFieldsInInput];
			for (int i = 0; i < noOfFieldsInInput; i++) {
				if (input.get(i) instanceof DataBag
						|| input.get(i) instanceof Tuple) {
					throw new IllegalArgumentException(
							"input should be columns of atomic datatypes");
				}
				// null fields are coalesced to empty strings
				if (input.get(i) == null) {
					allFieldsArray[i] = "";
				} else {
					allFieldsArray[i] = input.get(i).toString();
				}
			}
			allFieldsConcatenated = arrayJoin(delimiter, allFieldsArray);
			// getBytes() uses the platform default charset, so non-ASCII fields may hash
			// differently on JVMs with other defaults.
			// UTF-8 is named so every node hashes the same bytes.
			digest = md5.digest(allFieldsConcatenated.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception above, including a bag or tuple field, ends here as a null result.
		if (digest == null) {
			return null;
		}
		return new String(Base64.encodeBase64(digest));
	}

	private String arrayJoin(String delimiter, String[] strArray) {
		String joined = "";
		boolean notFirstTime = false;
		for (String elem : strArray) {
			if (notFirstTime) {
				joined += delimiter;
			}
			notFirstTime = true;
			joined += elem;
		}
		return joined;
	}

}
