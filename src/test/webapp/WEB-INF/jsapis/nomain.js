var inputsamples = [{name: "none"}];
