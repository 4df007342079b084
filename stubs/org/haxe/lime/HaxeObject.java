package org.haxe.lime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Lime's HaxeObject, the Haxe object that a Java callback reaches (Lime itself can't
 * be had here). It runs no Haxe: it keeps each call, its name and arguments, for whoever drives
 * the app to read.
 */
public class HaxeObject {
	
	public final List<String> names = new ArrayList<String>();
	public final List<Object[]> arguments = new ArrayList<Object[]>();
	
	public Object call(String name, Object[] args) {
		names.add(name);
		arguments.add(args);
		return null;
	}
	
}
