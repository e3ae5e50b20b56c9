/*
 * CNAME record data: one target domain name, parsed exactly as NameRecord parses it.
 */
package unnamed;

public class CnameRecord extends NameRecord {}
