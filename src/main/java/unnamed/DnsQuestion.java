/*
 * Holds one DNS question (name, type and class) and converts it to and from wire form. read takes
 * the name through DnsNameCodec, then the type and the class as unsigned 16-bit values. toBytes
 * writes them back in the same order. The class starts as IN until it is read or set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DnsQuestion
{
  private String name;
  private DnsProtocol.DnsType type;
  private DnsProtocol.DnsClass dnsClass = DnsProtocol.DnsClass.IN;
  
  public DnsProtocol.DnsType getType() {
	  return type;
  }
  
  public void read(DataInputStream input, byte[] buffer) throws IOException
  {
    this.name = DnsNameCodec.readName(input, buffer);
    // readUnsignedShort yields 0 to 65535, so the type and class codes never go negative.
    this.type = DnsProtocol.DnsType.fromValue(input.readUnsignedShort());
    this.dnsClass = DnsProtocol.DnsClass.fromValue(input.readUnsignedShort());
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setDnsClass(DnsProtocol.DnsClass dnsClass)
  {
    this.dnsClass = dnsClass;
  }
  
  public void setType(DnsProtocol.DnsType type)
  {
    this.type = type;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public byte[] toBytes()
    throws IOException
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
    DataOutputStream output = new DataOutputStream(byteStream);
    output.write(DnsNameCodec.encodeName(this.name));
    // type has no default, so it must be set or read before toBytes; a null type throws here.
    output.writeShort(this.type.getValue());
    output.writeShort(this.dnsClass.getValue());
    output.flush();
    return byteStream.toByteArray();
  }
}
