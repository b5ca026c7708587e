/*
 * Tags stored on each Accessor; post chooses methods by eventType and does not read the tag.
 */
package cn.zensaro.common.event;

enum AccessorKind {
    DEFAULT, SECONDARY, TERTIARY, QUATERNARY
}
