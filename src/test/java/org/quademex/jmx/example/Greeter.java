package org.quademex.jmx.example;

/**
 * The example's own bean, described by Greeter.mbean.xml beside it.
 */
public class Greeter {

	private String greeting = "Hello";

	private int greetCount;

	public String getGreeting() {
		return greeting;
	}

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public int getGreetCount() {
		return greetCount;
	}

	public String greet(String name) {
		// greetCount has no setter, so only greet changes it.
		greetCount++;
		return greeting + ", " + name + "!";
	}
}
