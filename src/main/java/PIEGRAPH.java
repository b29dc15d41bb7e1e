/*
 * Subclasses PieGraph in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.PieGraph;

public class PIEGRAPH extends PieGraph 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public PIEGRAPH( int type)
    {
        super(type);
    }
}
