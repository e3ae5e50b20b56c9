package unnamed;

// Same structure as CnameRecord

public class PtrRecord extends NameRecord{}
