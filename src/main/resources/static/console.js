// the operator console's calls: each answer is shown in <pre id="out">
var token = new URLSearchParams(location.search).get('token');

function show(text) {
    document.getElementById('out').textContent = text;
}

function call(method, url, body, type) {
    var init = {method: method};
    if (body !== undefined) {
        init.body = body;
        if (type) init.headers = {'Content-Type': type};
    }
    return fetch(url, init).then(function (r) { return r.text(); }).then(function (text) { show(text); return text; });
}

function fields(id) {
    return new URLSearchParams(new FormData(document.getElementById(id)));
}
