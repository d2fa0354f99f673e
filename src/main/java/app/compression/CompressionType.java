package app.compression;

/**
 * Each constant's ordinal equals its type id, which the lookups from flags rely on.
 */
public enum CompressionType
{
	MPPC4(0), //MPPC with 8k history
	MPPC5(1), //MPPC with 64k history
	MPPC6(2), //NCRUSH
	MPPC61(3);//XCRUSH
	
	private int typeId;
	
	CompressionType(int typeIdArg) {
		this.typeId = typeIdArg;
	}
	
	public final int getTypeId() {
		return typeId;
	}
}
