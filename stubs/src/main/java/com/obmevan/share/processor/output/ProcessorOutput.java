// Stands in for the processor framework's output registry, which the agent implements: it records
// the files that processors produce.
package com.obmevan.share.processor.output;

import com.obmevan.share.processor.data_provider.elements.Asset;

public interface ProcessorOutput {
	
	void register(String path, Asset asset);
}
