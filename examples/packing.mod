// Pack items a, b and c into a bag of the given capacity for the highest value.
using CP;

int capacity = ...;

dvar int a in 0..3;
dvar int b in 0..3;
dvar int c in 0..3;

maximize 5*a + 4*b + 3*c;

subject to {
  2*a + 3*b + c <= capacity;
  a + b >= 1;
}
