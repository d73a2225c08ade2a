// Stands in for the processor framework's video frame element, which describes a processor's output.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class VideoFrame extends Element {
}
