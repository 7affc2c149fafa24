// Stand-in for Firebase JobDispatcher Job: a job's service class and tag, built by Job.Builder.
package com.firebase.jobdispatcher;

public class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job build() {
            // Nothing is validated here; the library's build throws when the service or tag is
            // missing.
            return new Job(service, tag);
        }
    }
}
