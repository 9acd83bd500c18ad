/*
 * Pair of source and target fields held in final fields; the constructor accepts null for either,
 * so getSource and getTarget may return null.
 */
package com.splunk.commons.relationships;

import com.splunk.commons.datasets.IField;

public class RelationshipFieldInfo implements IRelationshipFieldInfo {

    private final IField source;
    private final IField target;

    public RelationshipFieldInfo(IField source, IField target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public IField getSource() {
        return source;
    }

    @Override
    public IField getTarget() {
        return target;
    }
}
