/*
 * Two step directions: increase and decrease.
 */
package tt.butterfly.amicus;

public enum BallParameterChange {
    increase,
    decrease;
}
