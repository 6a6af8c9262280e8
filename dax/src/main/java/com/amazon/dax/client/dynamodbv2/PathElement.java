/*
 * Models one step of a DynamoDB document path, either a named map field or a non-negative list
 * index, created through the two from factories. append lets a caller rebuild nested
 * AttributeValues step by step, with each step adding a child to the container formed by the
 * earlier steps. fieldName and fieldIndex default to null and -1; the subclasses override them,
 * and compareTo uses these defaults to order the two kinds against each other.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

/**
 * Common path element abstraction.
 * Each instance builds on top of the previous elements in the path and thus an element
 * only knows how to append to the container object implicitly made of all previous path
 * elements.
 */
abstract class PathElement implements Comparable<PathElement> {
    /**
     * Adds value to container under this step and returns the container; a null container makes
     * the step create a fresh one.
     */
    public abstract AttributeValue append(AttributeValue container, AttributeValue value);

    /**
     * Default for non-map elements; MapElement.compareTo treats a null name as the mark of a list
     * index.
     */
    public String fieldName() {
        return null;
    }

    /**
     * -1 sits below every valid offset, since from(int) rejects negatives; ArrayElement.compareTo
     * relies on this.
     */
    public int fieldIndex() {
        return -1;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);

    private static final class MapElement extends PathElement {
        private final String mName;

        private MapElement(String name) {
            mName = name;
        }

        @Override
        public AttributeValue append(AttributeValue container, AttributeValue child) {
            // A null container starts as an empty AttributeValue, whose map then receives the
            // entry.
            if (container == null)
                container = new AttributeValue();
            return container.addMEntry(mName, child);
        }

        @Override
        public String fieldName() {
            return mName;
        }

        /**
         * Map elements sort by name among themselves and before any list index: against an
         * ArrayElement, fieldName() is null, so the result is -1.
         */
        @Override
        public int compareTo(PathElement obj) {
            if (this == obj)
                return 0;
            if (obj == null)
                return 1;
            String otherName = obj.fieldName();
            if (otherName == null)
                return -1;
            return mName.compareTo(otherName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // Only other map elements can be equal, so a map name and a list index never match
            // even when their text is the same.
            if (obj == null || !(obj instanceof PathElement.MapElement))
                return false;
            PathElement.MapElement other = (PathElement.MapElement) obj;
            return mName.equals(other.mName);
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private static final class ArrayElement extends PathElement {
        private final int mOffset;

        private ArrayElement(int offset) {
            mOffset = offset;
        }

        @Override
        public AttributeValue append(AttributeValue container, AttributeValue child) {
            // With no container, a new list is built holding just child; otherwise the container
            // must already hold a list, because getL() is appended to directly.
            if (container == null)
                container = new AttributeValue().withL(child);
            else
                container.getL().add(child);
            return container;
        }

        @Override
        public int fieldIndex() {
            return mOffset;
        }

        @Override
        public int hashCode() {
            return mOffset;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || !(obj instanceof PathElement.ArrayElement))
                return false;
            PathElement.ArrayElement other = (PathElement.ArrayElement) obj;
            return mOffset == other.mOffset;
        }

        @Override
        public int compareTo(PathElement obj) {
            if (this == obj)
                return 0;
            if (obj == null)
                return 1;
            int otherOffset = obj.fieldIndex();
            // Against a MapElement, fieldIndex() is -1, so Integer.compare(3, -1) is positive and
            // list indexes sort after names, matching MapElement.compareTo.
            return Integer.compare(mOffset, otherOffset);
        }

        @Override
        public String toString() {
            return String.valueOf(mOffset);
        }
    }

    public static PathElement from(String fieldName) {
        // Null is rejected up front because MapElement's compareTo, hashCode and equals all
        // dereference the name.
        if (fieldName == null)
            throw new IllegalArgumentException("field name must not be null");
        return new MapElement(fieldName);
    }

    public static PathElement from(int fieldIndex) {
        // Keeping offsets non-negative keeps them above the -1 default that orders list indexes
        // after map names.
        if (fieldIndex < 0)
            throw new IllegalArgumentException("field index must be >= 0");
        return new ArrayElement(fieldIndex);
    }
}
