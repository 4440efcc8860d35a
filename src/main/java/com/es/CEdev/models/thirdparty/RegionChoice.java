/*
 * Plain holder for one region option in a choice list: name, code, label, selected flag, and
 * primary and fallback RawData values, all set by the constructor.
 */
package com.es.CEdev.models.thirdparty;

import com.es.CEdev.models.common.RawData;

public class RegionChoice
{
	public String name;

	public String code;

	public RawData primary;

	public String label;

	public boolean selected;

	public RawData fallback;

	public RegionChoice(String name, String code, RawData primary, String label, boolean selected, RawData fallback)
	{
		this.name = name;
		this.code = code;
		this.primary = primary;
		this.label = label;
		this.selected = selected;
		this.fallback = fallback;
	}
}
