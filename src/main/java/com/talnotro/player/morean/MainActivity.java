/*
 * Empty Lime game activity; all behavior is inherited from GameActivity.
 */
package com.talnotro.player.morean;

import org.haxe.lime.GameActivity;

public class MainActivity extends GameActivity {
	
	
	
}
