/*
 * Stand-in for PlugPDF (not served by any registry): the annotation transform tool. The stand-in
 * edits no annotations, so this tool is never the active one.
 */
package com.epapyrus.plugpdf.core.annotation.tool;

public class AnnotToolTransform {
}
