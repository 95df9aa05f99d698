// Stand-in for the Bukkit API: a command that an executor is asked to run.
package org.bukkit.command;

public class Command {
}
