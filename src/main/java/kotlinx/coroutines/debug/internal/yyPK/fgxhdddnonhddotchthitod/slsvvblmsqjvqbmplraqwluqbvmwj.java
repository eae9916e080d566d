/*
 * Declares four public static final int constants and no other members or behaviour.
 */
package kotlinx.coroutines.debug.internal.yyPK.fgxhdddnonhddotchthitod;

public final class slsvvblmsqjvqbmplraqwluqbvmwj
{
    public static final int AHLEMMPBWU = 1132947419;

    public static final int OPTACROVUA = -1585516951;

    public static final int VBOQKHSMPL = -54560623;

    public static final int WIKIYGHFKE = 734314386;
}
