/*
 * Declares three constants for the ways a topic can be viewed; no behaviour is attached to them.
 */
package com.privator.data;

public enum TopicViewType
{
    TopicTypeTreeElem,
    TopicTypeVideo,
    TopicTypePdf,

}
