/*
 * Stand-in for the installer's part, the start for trying the rules here: for each rule class
 * named on the command line it loads the class by name, creates it, calls evaluateRule() and
 * prints the class name with the answer.
 */
package example;

import com.zerog.ia.api.pub.CustomCodeRule;

public class RunRules
{
	public static void main(String[] args) throws Exception
	{
		for(String name : args)
		{
			CustomCodeRule rule=(CustomCodeRule)Class.forName(name).getDeclaredConstructor().newInstance();
			System.out.println(name+": "+rule.evaluateRule());
		}
	}
}
