/*
 * Collects users with their logon names and groups with their member users, then writes them out
 * as text. A [SourceAspects] section holds a full_name line per user, followed by one match block
 * per logon name. A [SourceGroup] section holds each quoted group name, followed by one match
 * block per member. Entry order follows HashMap and is not stable, while the names inside each
 * entry come out sorted and without duplicates because they sit in a TreeSet.
 */
package nl.cyrofen.iseries.collect;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A poor man's way of generating UIS.INI NLS designer file for Group Access Control.
 * 
 */

public class SimpleUISBuilder implements UISBuilder
{
	Map users; // Map<String, Set<String> >
	Map groups; // Map<String, Set<String> >
	
	public SimpleUISBuilder()
	{
		users = new HashMap();
		groups = new HashMap();
	}

	public void addUser(String user, String logonname)
	{
		Set set = (Set)users.get(user);
		if (set==null)
		{
			set = new TreeSet();
			users.put(user, set);
		}
		set.add(logonname);
	}

	/**
	 * An empty userList creates no group entry, because the set is only made inside the loop, so
	 * such a group is never written.
	 */
	public void makeMemberOf(String group, Collection userList)
	{
		for (Iterator iter = userList.iterator(); iter.hasNext();)
		{
			String user = (String)iter.next();
			Set set = (Set)groups.get(group);
			if (set==null)
			{
				set = new TreeSet();
				groups.put(group, set);
			}
			set.add(user);
		}
	}

	public void write(Writer writer) throws IOException
	{
		writer.write("[SourceAspects]\n");
		for (Iterator iter = users.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String user = (String)entry.getKey();
			Set logonNames = (Set)entry.getValue();
			writer.write("full_name = \"" + escape(user) + "\"\n");
			writeLogonNameRules(writer, logonNames);
			
		}
		writer.write("[SourceGroup]\n");
		for (Iterator iter = groups.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String group = (String)entry.getKey();
			writer.write("\"" + escape(group) + "\"\n");
			Set logonNames = (Set)entry.getValue();
			writeLogonNameRules(writer, logonNames);
		}
		
	}

	private void writeLogonNameRules(Writer writer, Set logonNames) throws IOException
	{
		for (Iterator iter = logonNames.iterator(); iter.hasNext();)
		{
			String logonName = (String)iter.next();
			writer.write("{\n");
			writer.write("   match logonname \"" + escape(logonName) + "\"\n");
			writer.write("}\n");
		}
	}

	/**
	 * Double quotes become single quotes, so a value cannot close the surrounding quotes early.
	 */
	private String escape(String s)
	{
		return s.replace('"','\'');
	}
}
