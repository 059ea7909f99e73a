/*
 * Public entry point to the package-private metric classes: each method wraps its arguments in a
 * new object without checking them. Components and MetricsManager use it for identities, values
 * and data sets. The createMetric overloads differ by their first parameter: an identity for a
 * plain value, one source name for a historical value, or several for an aggregate.
 */
package com.bradetec.mf.common.metrics;

/**
 * Makes metric identities, values, infos, alerts and data sets.
 */
public final class MetricsFactory
{
    /**
     * Private, as every member is static.
     */
    private MetricsFactory()
    {
    }

    /**
     * @param name the dotted name, e.g. "system.threads.PoolWaits"
     */
    public static IMetricIdentity createMetricIdentity(String name)
    {
        return new MetricIdentity(name);
    }

    /**
     * @param nameComponents the parts of the name, joined by '.'
     */
    public static IMetricIdentity createMetricIdentity(String[] nameComponents)
    {
        // Puts '.' only between parts, e.g. {"system", "threads", "PoolWaits"} gives
        // "system.threads.PoolWaits", with no leading or trailing dot.
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < nameComponents.length; i++)
        {
            if (i > 0)
                name.append('.');
            name.append(nameComponents[i]);
        }
        return new MetricIdentity(name.toString());
    }

    public static IMetric createMetric(IMetricIdentity id, long value, long currencyTimestamp)
    {
        return new Metric(id, value, currencyTimestamp);
    }

    /**
     * The metric as kept in history, with the canonical name of the component it came from.
     */
    public static IHistoricalMetric createMetric(String source, IMetric metric)
    {
        return new HistoricalMetric(source, metric);
    }

    /**
     * A value aggregated over the given components.
     */
    public static IAggregateMetric createMetric(String[] sources, IMetric metric)
    {
        return new AggregateMetric(sources, metric);
    }

    /**
     * The timestamp is taken as given; MetricsManager passes the time of evaluation.
     */
    public static IMetricsData createMetricsData(IMetric[] metrics, long currencyTimestamp)
    {
        return new MetricsData(metrics, currencyTimestamp);
    }

    public static IMetricInfo createMetricInfo(IMetricIdentity id, short valueType, String description, String extendedDescription,
                                               boolean isInstanceMetric, boolean isDynamic)
    {
        // Short form: no threshold alerts supported and no units description.
        return new MetricInfo(id, valueType, description, extendedDescription, isInstanceMetric, isDynamic, false, false, null);
    }

    public static IMetricInfo createMetricInfo(IMetricIdentity id, short valueType, String description, String extendedDescription,
                                               boolean isInstanceMetric, boolean isDynamic,
                                               boolean supportsHighThresholdAlerts, boolean supportsLowThresholdAlerts,
                                               String unitsDescription)
    {
        return new MetricInfo(id, valueType, description, extendedDescription, isInstanceMetric, isDynamic,
                              supportsHighThresholdAlerts, supportsLowThresholdAlerts, unitsDescription);
    }

    /**
     * The alert equals any other with the same identity, kind and threshold, so enabling it twice
     * in MetricsManager keeps a single copy.
     */
    public static IAlert createAlert(IMetricIdentity id, boolean highThreshold, long thresholdValue)
    {
        return new Alert(id, highThreshold, thresholdValue);
    }
}
