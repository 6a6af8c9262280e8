/*
 * Splits a list into consecutive batches of at most batchSize items. A null or non-positive size
 * gives one batch holding everything, and an empty input gives no batches.
 */
package com.weltarix.lambda.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {
	
	public static <T> List<List<T>> partition (List<T> inputList, Integer batchSize)
	{
		List<List<T>> partitionBatch = new ArrayList<>();
		if(inputList.size() > 0)
		{
			int itemsPerBatch = (batchSize == null || batchSize.intValue() < 1) ? inputList.size() : batchSize.intValue(); 
		    // Ceiling division: 7 items with size 3 give (7+2)/3 = 3 batches, covering [0,3),
		    // [3,6) and [6,7).
		    int totalBatches = (inputList.size() + itemsPerBatch - 1) / itemsPerBatch;
		    int offset = 0;
		    for (int i = 0; i < totalBatches; i++) {
		    	List<T> currentBatch = inputList.subList(offset, Math.min(offset + itemsPerBatch, inputList.size()));
		    	partitionBatch.add(currentBatch);
		    	offset += itemsPerBatch;
		    }
		}
		return partitionBatch;
	}

}
