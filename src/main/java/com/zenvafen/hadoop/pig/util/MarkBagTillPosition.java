/*
 * Marks a bag by position for Pig: given a position and a bag, it returns a new bag of copied
 * tuples, each with one boolean appended that is true for the first position tuples in iteration
 * order and false for the rest. exec checks the arguments and hands off to markBag, while
 * outputSchema builds the matching result schema with a boolean "mark" field. Failures are
 * printed, and exec then returns null.
 */
package com.zenvafen.hadoop.pig.util;

import java.io.IOException;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.logicalLayer.schema.Schema.FieldSchema;

public class MarkBagTillPosition extends EvalFunc<DataBag> {

	@Override
	public DataBag exec(Tuple input) throws IOException {
		DataBag outputBag = null;
		try {
			if (!(input.get(1) instanceof DataBag)) {
				throw new IllegalArgumentException("input must be a bag");
			}
			// The position comes from the string form of field 0, so an int, a long or a numeric
			// chararray all work; a non-numeric value throws and leads to a null result.
			int position = Integer.parseInt(input.get(0).toString());
			DataBag inputBag = (DataBag) input.get(1);
			if (position < 0) {
				throw new IllegalArgumentException(
						"position cannot be below zero. provided position is : "
								+ position);
			}
			outputBag = markBag(position, inputBag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputBag;
	}

	private DataBag markBag(int position, DataBag bag) {
		DataBag outputBag = BagFactory.getInstance().newDefaultBag();
		int i = 0;
		Iterator<Tuple> bagIterator = bag.iterator();
		// tuples before the position are marked true, the rest false
		while (bagIterator.hasNext()) {
			Tuple tuple = bagIterator.next();
			tuple = TupleFactory.getInstance().newTuple(tuple.getAll());
			// Example: position 2 over four tuples marks two true and two false; position 0 marks
			// all false, and a position past the bag's size marks all true.
			if (i < position) {
				// The mark is appended to a copy, so the incoming tuple stays as it was.
				tuple.append(true);
			} else {
				tuple.append(false);
			}
			i++;
			outputBag.add(tuple);
		}
		return outputBag;

	}

	public Schema outputSchema(Schema input) {
		Schema outputSchema = new Schema();
		try {
			// The input schema must have the bag at index 1 with its tuple at index 0; if not, the
			// exception is caught and an empty Schema is returned.
			FieldSchema bagField = input.getField(1);
			Schema bagSchema = bagField.schema;
			FieldSchema tupleField = bagSchema.getField(0);
			Schema tupleSchema = tupleField.schema;
			// a copy, so the input's own schema is left as it was
			tupleSchema = tupleSchema.clone();
			tupleSchema.add(new FieldSchema("mark", DataType.BOOLEAN));
			tupleField = new FieldSchema("tup", tupleSchema, DataType.TUPLE);
			bagSchema = new Schema(tupleField);
			String bagAlias = bagField.alias;
			bagField = new FieldSchema(bagAlias, bagSchema, DataType.BAG);
			outputSchema = new Schema(bagField);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputSchema;
	}
}
