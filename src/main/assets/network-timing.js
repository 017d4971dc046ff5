(function () {
    function origin(url) {
        try {
            var parsed = new URL(url);
            return /^https?:$/.test(parsed.protocol) ? parsed.origin : 'unknown';
        } catch (error) {
            return 'unknown';
        }
    }
    var entry = performance.getEntriesByType('navigation')[0];
    return {
        navigation: entry ? {
            dns: entry.domainLookupEnd - entry.domainLookupStart,
            connect: entry.connectEnd - entry.connectStart,
            tls: entry.secureConnectionStart > 0 ? entry.connectEnd - entry.secureConnectionStart : 0,
            firstByte: entry.responseStart - entry.requestStart,
            response: entry.responseEnd - entry.responseStart,
            domContentLoaded: entry.domContentLoadedEventEnd - entry.startTime,
            load: entry.loadEventEnd - entry.startTime
        } : null,
        resources: performance.getEntriesByType('resource').map(function (resource) {
            return {
                origin: origin(resource.name),
                initiatorType: resource.initiatorType,
                start: resource.startTime,
                duration: resource.duration,
                transferSize: resource.transferSize
            };
        })
    };
})()
