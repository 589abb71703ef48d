package com.artifex.mupdf;

/** Stand-in for MuPDF's ChoosePDFItem: only the item Type that ChoosePDFAdapter switches on. */
public class ChoosePDFItem {
	public enum Type {
		PARENT, DIR, DOC
	}
}
