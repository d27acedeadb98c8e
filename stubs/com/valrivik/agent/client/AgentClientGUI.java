/* Stand-in for the SSL-VPN agent's tray GUI (the agent host program), on the console; written for this project's callers. */
package com.valrivik.agent.client;

import com.maverick.http.PasswordCredentials;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The agent's GUI on the console: popups and menus are printed, and questions
 * are answered by the next line typed on the console (see {@link #answer(String)}).
 */
public class AgentClientGUI {

	/**
	 * Credentials the user typed.
	 */
	public static class AuthenticationCredentials extends PasswordCredentials {

		public AuthenticationCredentials(String username, String password) {
			super(username, password);
		}
	}

	private final PrintStream out;

	private final Map<String, List<AgentAction>> menus = new LinkedHashMap<String, List<AgentAction>>();

	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	private int waiting;

	public AgentClientGUI(PrintStream out) {
		this.out = out;
	}

	public void popup(Object parent, String message, String title, String icon, int timeout) {
		out.println("[" + title + "] " + message);
	}

	/**
	 * Asks the question; without a cancel choice it is only a message.
	 *
	 * @return <code>true</code> for OK: an answer starting with 'y' or 'o'
	 */
	public boolean confirm(Object parent, int type, String okText, String cancelText, String title, String message) {
		if (cancelText == null) {
			out.println("[" + title + "] " + message + " [" + okText + "]");
			return true;
		}
		String answer = ask("[" + title + "] " + message + " (" + okText + "=y / " + cancelText + "=n)");
		return answer != null && answer.trim().toLowerCase().matches("[yo].*");
	}

	/**
	 * @return the user name and password typed, or <code>null</code> when the user name is left empty
	 */
	public AuthenticationCredentials promptForCredentials(String message) {
		out.println(message);
		String username = ask("User name (empty to cancel):");
		if (username == null || username.trim().length() == 0) {
			return null;
		}
		String password = ask("Password:");
		return password == null ? null : new AuthenticationCredentials(username.trim(), password.trim());
	}

	public synchronized void addMenu(String title) {
		menus.put(title, new ArrayList<AgentAction>());
		out.println("Menu added: " + title);
	}

	public synchronized void addMenuItem(String title, AgentAction action) {
		menus.get(title).add(action);
		out.println("Menu item added: " + title + " > " + action.getAction());
	}

	public synchronized boolean isMenuExists(String title) {
		return menus.containsKey(title);
	}

	public synchronized void removeMenu(String title) {
		menus.remove(title);
		out.println("Menu removed: " + title);
	}

	/**
	 * Prints the tray menu.
	 */
	public synchronized void printMenus() {
		out.println("Tray menu:" + (menus.isEmpty() ? " (empty)" : ""));
		for (Map.Entry<String, List<AgentAction>> menu : menus.entrySet()) {
			out.println("  " + menu.getKey());
			for (AgentAction action : menu.getValue()) {
				out.println("    " + action.getAction());
			}
		}
	}

	/**
	 * @return the menu item of that text, or <code>null</code>
	 */
	public synchronized AgentAction getMenuItem(String text) {
		for (List<AgentAction> items : menus.values()) {
			for (AgentAction action : items) {
				if (action.getAction().equalsIgnoreCase(text)) {
					return action;
				}
			}
		}
		return null;
	}

	/**
	 * Hands a console line to a question that waits for its answer.
	 *
	 * @return <code>false</code> when no question waits
	 */
	public synchronized boolean answer(String line) {
		if (waiting == 0) {
			return false;
		}
		waiting--;
		answers.add(line);
		return true;
	}

	private String ask(String question) {
		synchronized (this) {
			waiting++;
		}
		out.println(question);
		try {
			return answers.take();
		} catch (InterruptedException e) {
			return null;
		}
	}
}
