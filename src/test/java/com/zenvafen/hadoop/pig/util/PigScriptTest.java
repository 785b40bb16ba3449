/*
 * Loads a three-row tab-separated file into Pig in local mode, registers both functions and checks
 * what they return inside Pig queries. setUp writes the file into a temporary folder, defines the
 * Md5 and Mark aliases, loads the rows and groups them into one bag. Each test then sets alias
 * "out" through firstFields and reads the first field of each output row.
 */
package com.zenvafen.hadoop.pig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema.FieldSchema;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both functions in a Pig script in local mode, as a user's script reaches them.
 */
public class PigScriptTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PigServer pig;

	@Before
	public void setUp() throws Exception {
		File input = folder.newFile("input.tsv");
		// The second row has an empty first field, so the second digest checked below covers that
		// case.
		Files.write(input.toPath(), "a\tb\t2\n\tc\t1\na\td\t3\n".getBytes("UTF-8"));
		pig = new PigServer(ExecType.LOCAL);
		pig.registerQuery("DEFINE Md5 " + CoalesceConcatAndMd5.class.getName() + "();");
		pig.registerQuery("DEFINE Mark " + MarkBagTillPosition.class.getName() + "();");
		// The declared schema gives each loaded row three fields, so Mark's output tuples are
		// expected to hold four.
		pig.registerQuery("rows = LOAD '" + input.toURI() + "' AS (key:chararray, name:chararray, n:int);");
		// GROUP ALL yields one row whose "rows" field is a bag of all three loaded rows, which the
		// Mark and nested Md5 tests read.
		pig.registerQuery("whole = GROUP rows ALL;");
	}

	/** The first field of each row of the alias "out", after it is set to the given expression. */
	private List<Object> firstFields(String expression) throws IOException {
		// Registering "out" again replaces the earlier alias, so one test may call this twice.
		pig.registerQuery("out = " + expression + ";");
		List<Object> fields = new ArrayList<Object>();
		for (Iterator<Tuple> it = pig.openIterator("out"); it.hasNext();) {
			fields.add(it.next().get(0));
		}
		return fields;
	}

	@Test
	public void hashesFieldsJoinedWithNullsAsEmpty() throws Exception {
		List<Object> digests = firstFields("FOREACH rows GENERATE Md5(key, name, n)");
		assertEquals("NxuyIwFTpvEuGXY2UOkwNQ==", digests.get(0));
		assertEquals("SpksvRpjlonmBDmfoH794g==", digests.get(1));
	}

	@Test
	public void marksTuplesBelowPosition() throws Exception {
		// a second call on the same bag must not add to the first one's tuples
		DataBag bag = (DataBag) firstFields("FOREACH whole GENERATE Mark(2, rows), Mark(0, rows) AS again").get(0);
		int marked = 0;
		for (Tuple tuple : bag) {
			assertEquals(4, tuple.size());
			marked += (Boolean) tuple.get(3) ? 1 : 0;
		}
		assertEquals(3, bag.size());
		assertEquals(2, marked);
		// The path goes from the bag field to its tuple schema, then to the added fourth field.
		FieldSchema mark = pig.dumpSchema("out").getField(0).schema.getField(0).schema.getField(3);
		assertEquals("mark", mark.alias);
		assertEquals(DataType.BOOLEAN, mark.type);
	}

	@Test
	public void nestedFieldsGiveNoDigest() throws Exception {
		// A bag, or a tuple passed as one argument, each make Md5 return null.
		assertNull(firstFields("FOREACH whole GENERATE Md5(rows)").get(0));
		assertNull(firstFields("FOREACH rows GENERATE Md5(key, TOTUPLE(name, n))").get(0));
	}

	@Test
	public void badPositionOrNonBagGivesNoBag() throws Exception {
		// A negative position, a chararray position and a non-bag second argument each make Mark
		// return null.
		assertNull(firstFields("FOREACH whole GENERATE Mark(-1, rows)").get(0));
		assertNull(firstFields("FOREACH whole GENERATE Mark('x', rows)").get(0));
		assertNull(firstFields("FOREACH rows GENERATE Mark(2, name)").get(0));
	}
}
