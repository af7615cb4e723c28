package org.belvovia.filter;

/**
 * Constant-velocity filter; the symmetric 2x2 covariance is kept as three scalars.
 */
public class KalmanFilter {
    private double position;
    private double velocity;
    private double positionVariance;
    private double positionVelocityCovariance;
    private double velocityVariance;
    private double processNoise;

    public KalmanFilter() {
        setProcessNoise(1.0);
        //state that the position and velocity are unknown
        reset();
    }

    public KalmanFilter(double processNoise) {
        setProcessNoise(processNoise);
        //state that the position and velocity are unknown
        reset();
    }

    public void reset() {

        resetState(0.0f, 0.0f);
    }

    public void resetPosition(double position) {

        resetState(position,0.0f);
    }

    public void resetState(double position, double velocity) {
        this.position = position;
        this.velocity = velocity;

        // A huge variance makes the first gain k1 almost 1, e.g. 1e10/(1e10 + 1), so the first
        // measurement replaces the position.
        positionVariance = 10000000000.0;
        positionVelocityCovariance = 0.0;
        // Uses processNoise, so it must be set before reset; later setProcessNoise calls leave
        // this variance unchanged until the next reset.
        velocityVariance = processNoise;

    }

    public void update(double measurement, double measurementNoise, double dt) {
        // predicted state
        double positionMinus = position + velocity * dt;
        double velocityMinus = velocity;

        // predicted covariance
        positionVariance += (2.0f * dt * positionVelocityCovariance) + (dt * dt * velocityVariance) + (processNoise * dt * dt * dt * dt) / 4.0f;
        positionVelocityCovariance += (velocityVariance * dt) +  (processNoise * dt * dt * dt) / 2.0f;
        velocityVariance += (processNoise * dt * dt);
        /* Kalman gain */
        double y = measurement - positionMinus;          // innovation
        double r = measurementNoise;          // "measurement error factor"
        double g1 = 1 / (positionVariance + r);     // innovation covariance
        double k1 = positionVariance * g1;           // K(t); Kalman gain 1
        double k2 =  positionVelocityCovariance * g1;                // Kalman gain 2
        // update predictions with K(t)
        position = positionMinus + k1 * y;    // new corrected x(t)        x^ = x^- + K(t)*(measurement -x^-)
        velocity = velocityMinus + k2 * y;    // new corrected x'(t)       x^ = x^- + K2(t)*(z(t) -x^-)

        // Must run before the next line, which overwrites the covariance used here.
        velocityVariance -= positionVelocityCovariance * k2;
        positionVelocityCovariance -= positionVelocityCovariance * k1;
        // updates the variance P(t)                P(t) = P^- - K(t)*tcm
        positionVariance -= positionVariance * k1;

    }

    public double getPosition() {
        return position;
    }

    /**
     * Process noise represents our lack of faith in the prediction based on velocity.
     * More process noise means that we trust our measured values more.
     * This value should always be greater then zero.
     * @param processNoise
     */
    public void setProcessNoise(double processNoise) {
       this.processNoise = processNoise;
    }

}
