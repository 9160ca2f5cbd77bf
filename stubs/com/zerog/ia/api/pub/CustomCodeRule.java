/*
 * Stand-in for the installer's rule base class, which the installer program hands in at install
 * time. It holds only the member the rules implement, so that they compile and run here.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeRule
{
	public abstract boolean evaluateRule();
}
