// Any equality check on this object throws an ArithmeticException.
final class ArithmeticTrap
{
  public final boolean equals(Object obj)
  {
	  System.out.println(1/0);
	  return false;
  }
}
