/*
 * Pairs a source field with a target field; RelationshipFieldInfo implements it.
 */
package com.splunk.commons.relationships;

import com.splunk.commons.datasets.IField;

public interface IRelationshipFieldInfo {
        IField getSource();

        IField getTarget();
}
