-- teles_c5.lua: the PAL's script.
--
-- Loaded once per attach (SelbeBex.common.Association) into that attach's globals, where Java has
-- already registered the tables pal, teles_c5, sipcsta, pjsip, hocis and dns_resolver. The app's
-- transactions arrive as pal[method](assoc, transaction, parameters); the script answers them
-- with pal.result / pal.progress. Server requests go to the PBX's REST interface below
-- server.restServerUrl (.../SIPManagement/rest/v1) with Basic authentication.
--
-- The script is pasted into the attach XML, so it must never contain the XML end tag of the
-- script element, a CDATA start or a CDATA end (nor Lua long strings, which end the same way).
--
-- Layout: 1. element helpers, 2. JSON helpers, 3. the per-transaction core (continuations,
-- timers, dispatchers), 4. the REST and websocket helpers and the error mapping, 5. answer
-- helpers, 6. attach / reAttach / detach / configureLogging. Further transactions are added after
-- part 6, usually with define_rest (part 5) or with rest() and a continuation; wrap each further
-- part in do ... end so that the chunk stays below Lua's limit of 200 locals.

local REST_TIMEOUT = 20000      -- ms a REST request may take before it counts as a ConnectionError
local RELEASE_TIMER = 3600000   -- ms; an unprotected timer this far out lets Java drop a finished transaction

---------------------------------------------------------------------------------------------------
-- 1. Element helpers (LuaXmlTable: name at [0], children or text at 1..n)
---------------------------------------------------------------------------------------------------

local function trim(s)
  if s == nil then return nil end
  return (tostring(s):gsub("^%s+", ""):gsub("%s+$", ""))
end

-- text of the child reached by the path of names, or nil
local function text(e, ...)
  if e == nil then return nil end
  local v = e:getChildText(...)
  if v == nil then return nil end
  return tostring(v)
end

-- text of the child reached by the path, trimmed; nil when missing or empty
local function value(e, ...)
  local v = trim(text(e, ...))
  if v == nil or v == "" then return nil end
  return v
end

-- append a new child element (with text when given) and return it
local function add(parent, name, txt)
  local c
  if txt == nil then
    c = parent:newElement(name)
  else
    c = parent:newElement(name, tostring(txt))
  end
  parent:appendChild(c)
  return c
end

-- child elements (tables) of an element, in order
local function children(e)
  local out = {}
  if e == nil then return out end
  for i = 1, #e do
    if type(e[i]) == "table" then out[#out + 1] = e[i] end
  end
  return out
end

-- move every child element of src into dst
local function copy_children(src, dst)
  for _, c in ipairs(children(src)) do
    dst:appendChild(c)
  end
  return dst
end

---------------------------------------------------------------------------------------------------
-- 2. JSON helpers
---------------------------------------------------------------------------------------------------

-- Append to parent (a JSON request element) the JSON value v under name: strings, numbers and
-- booleans as such, a Lua table with items 1..n as an array, any other table as an object.
local function json_add(parent, name, v)
  local tv = type(v)
  local c
  if tv == "table" then
    if #v > 0 then
      c = parent:newJsonArray(name)
      for _, item in ipairs(v) do json_add(c, name, item) end
    else
      c = parent:newJsonObject(name)
      local keys = {}
      for k in pairs(v) do if type(k) == "string" then keys[#keys + 1] = k end end
      table.sort(keys)
      for _, k in ipairs(keys) do json_add(c, k, v[k]) end
    end
  elseif tv == "boolean" then
    c = parent:newJsonBoolean(name, tostring(v))
  elseif tv == "number" then
    c = parent:newJsonNumber(name, tostring(v))
  else
    c = parent:newJsonString(name, tostring(v))
  end
  parent:appendChild(c)
  return c
end

-- decoded JSON reply of a REST response (the "result" element), or nil
local function json_result(resp)
  if resp == nil then return nil end
  return resp:getChild("result")
end

-- rows of a list reply: the items of a top-level JSON array, or of the first array in an object
local function json_rows(result)
  if result == nil then return {} end
  if tostring(result:getAttr("json") or "") ~= "array" then
    for _, c in ipairs(children(result)) do
      if tostring(c:getAttr("json") or "") == "array" then
        result = c
        break
      end
    end
  end
  return children(result)
end

---------------------------------------------------------------------------------------------------
-- 3. Per-transaction core
--
-- A transaction keeps its continuations in its own table:
--   t._on_response(a, t, resp)   REST/websocket success (one shot; PARTIAL replies keep it)
--   t._on_error(a, t, err, resp) REST/websocket failure, err = the app's result string (one shot)
--   t._on_event(a, t, ev)        websocket events (kept until stopped)
--   t._on_timer(a, t)            deadline set with arm_timer
--   t._on_cancel(a, t)           extra work when the app cancels (pal.cancel, detach)
---------------------------------------------------------------------------------------------------

local detach_hooks = {}         -- functions(a, t) run by pal.detach: stop what later parts started

-- call f(a, t) at detach time
local function on_detach(f)
  detach_hooks[#detach_hooks + 1] = f
end

-- wait at most ms for something; fn(a, t) runs when the time is up
local function arm_timer(t, ms, fn)
  t._on_timer = fn
  t:restartTimer(ms, true)
end

-- nothing left to wait for: Java may drop the transaction once it is done
local function release_timer(t)
  t._on_timer = nil
  t:restartTimer(RELEASE_TIMER, false)
end

local function clear_request(t)
  t._on_response = nil
  t._on_error = nil
end

-- deliver the final result (0 or "" = SUCCESS) with an optional answer table
local function finish(a, t, status, answer)
  clear_request(t)
  release_timer(t)
  if answer ~= nil then
    pal.result(a, t, status or 0, answer)
  else
    pal.result(a, t, status or 0)
  end
end

function pal.on_timer(a, t, p)
  local f = t._on_timer
  t._on_timer = nil
  if f then
    f(a, t)
  end
end

function pal.on_cancel(a, t, p)
  local f = t._on_cancel
  t._on_cancel = nil
  t._on_event = nil
  clear_request(t)
  if f then f(a, t) end
  teles_c5.stoplisten(a, t)
  release_timer(t)
  pal.result(a, t, "CANCELLED")
end

function teles_c5.on_response(a, t, resp)
  local f = t._on_response
  if f == nil then
    pal.debug("on_response without continuation, transaction " .. tostring(t.ID))
    return
  end
  if text(resp, "resultCode") ~= "PARTIAL" then
    clear_request(t)
    release_timer(t)
  end
  f(a, t, resp)
end

---------------------------------------------------------------------------------------------------
-- 4. REST helper and error mapping
---------------------------------------------------------------------------------------------------

local cookies = {}              -- cookie name -> "name=value", sent back with every request
local alt_rest_url = nil        -- REST base URL on the server that X-PAL-ServerHost named

-- The result string the app compares for a failed request:
--   USER_AUTHENTICATION_ERROR / WEB_ACCOUNT_LOCKED (set by Java for 401/407 and locked accounts),
--   an error code the server names in its JSON body (e.g. TOO_MANY_DEVICES),
--   the HTTP status ("404 Not Found"), or ConnectionError when no HTTP answer came at all.
local function error_result(resp)
  if resp == nil then return "ConnectionError" end
  local st = value(resp, "status")
  if st then return st end
  local err = value(resp, "result", "error")
  if err then return err end
  local raw = tostring(resp:getText() or "")
  local status = raw:match("^%s*HTTP/%S+%s+(%d%d%d[^\r\n]*)")
  if status then return trim(status) end
  return "ConnectionError"
end

function teles_c5.HttpErrorResponse(a, t, resp)
  local f = t._on_error
  clear_request(t)
  release_timer(t)
  local err = error_result(resp)
  pal.info("HttpErrorResponse, transaction " .. tostring(t.ID) .. ": " .. err)
  if f then f(a, t, err, resp) end
end

function teles_c5.on_event(a, t, ev)
  local f = t._on_event
  if f then f(a, t, ev) end
end

function teles_c5.on_set_cookie(a, t, list)
  for _, c in ipairs(children(list)) do
    local pair = trim((tostring(c:getText() or "")):match("^[^;]*"))
    local name = pair and pair:match("^([^=]+)=")
    if name then cookies[trim(name)] = pair end
  end
end

function teles_c5.on_alt_server(a, t, server)
  local host = value(server)
  local url = text(a, "server", "restServerUrl")
  if host and url then
    alt_rest_url = url:gsub("^(%a+://)[^/:]+", "%1" .. host, 1)
    pal.info("alternate REST server " .. alt_rest_url)
  end
end

local function rest_url(a)
  return alt_rest_url or text(a, "server", "restServerUrl")
end

local function cookie_header()
  local list = {}
  for _, pair in pairs(cookies) do list[#list + 1] = pair end
  if #list == 0 then return nil end
  table.sort(list)
  return "Cookie: " .. table.concat(list, "; ")
end

-- Send one REST request for transaction t and continue with k(a, t, resp) on success or
-- k(a, t, nil, err) on failure (err = error_result). body is a Lua value sent as JSON (PUT/POST).
-- opts (optional): dataFile + dataTag to store a base64 JSON field into a file, chunkSize.
local function rest(a, t, verb, path, body, k, opts)
  local req = teles_c5.newRestRequest(a, verb, path)
  local url = rest_url(a)
  if url then add(req, "restServerUrl", url) end
  add(req, "arg1", "Authorization: Basic " .. tostring(teles_c5.restauth(a)))
  add(req, "arg2", "Accept: application/json")
  local c = cookie_header()
  if c then add(req, "arg3", c) end
  if body ~= nil then
    add(req, "arg4", "Content-Type: application/json")
    json_add(req, "data", body)
  end
  if opts then
    if opts.dataFile then add(req, "dataFile", opts.dataFile) end
    if opts.dataTag then add(req, "dataTag", opts.dataTag) end
    if opts.chunkSize then add(req, "chunkSize", opts.chunkSize) end
  end
  -- continuations first: a stored 401 is answered inside submit
  t._on_response = function(a, t, resp) k(a, t, resp) end
  t._on_error = function(a, t, err) k(a, t, nil, err) end
  arm_timer(t, REST_TIMEOUT, function(a, t)
    clear_request(t)
    release_timer(t)
    pal.warn("REST timeout, transaction " .. tostring(t.ID) .. " " .. verb .. " " .. path)
    k(a, t, nil, "ConnectionError")
  end)
  local rc = teles_c5.submit(a, t, req)
  if rc ~= 0 and rc ~= -13 and t._on_error then
    clear_request(t)
    release_timer(t)
    k(a, t, nil, "ConnectionError")
  end
end

-- Open a websocket below /SIPManagement/websocket (the URL follows server.restServerUrl) for
-- transaction t; first (optional) is a Lua value sent as the first JSON message. Continues with
-- on_open(a, t, resp) once open, on_event(a, t, ev) for each message and on_close(a, t, err)
-- when the server closes it or it cannot be opened in time. stop_websocket ends it.
local function websocket(a, t, path, first, on_open, on_event, on_close)
  local req = teles_c5.newWebSocketRequest(a, "GET", path)
  add(req, "arg1", "Authorization: Basic " .. tostring(teles_c5.restauth(a)))
  local c = cookie_header()
  if c then add(req, "arg3", c) end
  if first ~= nil then json_add(req, "data", first) end
  local function closed(a, t, err)
    t._on_event = nil
    t._on_error = nil
    teles_c5.stoplisten(a, t)
    on_close(a, t, err)
  end
  t._on_response = function(a, t, resp)
    t._on_error = closed
    on_open(a, t, resp)
  end
  t._on_error = closed
  t._on_event = on_event
  arm_timer(t, REST_TIMEOUT, function(a, t)
    clear_request(t)
    closed(a, t, "ConnectionError")
  end)
  teles_c5.submit(a, t, req)
end

-- close the websocket of transaction t (no on_close follows)
local function stop_websocket(a, t)
  t._on_event = nil
  t._on_error = nil
  local req = teles_c5.newWebSocketRequest(a, "CLOSE", "")
  teles_c5.submit(a, t, req)
  teles_c5.stoplisten(a, t)
end

---------------------------------------------------------------------------------------------------
-- 5. Answer helpers
---------------------------------------------------------------------------------------------------

-- answer holding every field of the reply's JSON object
local function object_answer(resp)
  local answer = pal.newAnswer()
  copy_children(json_result(resp), answer)
  return answer
end

-- answer with one element per row of a list reply (rows renamed to row, default "item")
local function list_answer(resp, row)
  local answer = pal.newAnswer()
  for _, r in ipairs(json_rows(json_result(resp))) do
    r:setName(row or "item")
    answer:appendChild(r)
  end
  return answer
end

-- Define pal[method] as one REST request:
--   path: string or function(p, a) -> path;  body: nil or function(p, a) -> Lua value
--   answer: nil (result only), "object", "list" or function(resp, p) -> answer table
--   row: element name for list rows
local function define_rest(method, verb, path, body, answer, row)
  pal[method] = function(a, t, p)
    local pth = path
    if type(path) == "function" then pth = path(p, a) end
    local b = nil
    if body then b = body(p, a) end
    rest(a, t, verb, pth, b, function(a, t, resp, err)
      if err then return finish(a, t, err) end
      if answer == "object" then
        finish(a, t, 0, object_answer(resp))
      elseif answer == "list" then
        finish(a, t, 0, list_answer(resp, row))
      elseif type(answer) == "function" then
        finish(a, t, 0, answer(resp, p))
      else
        finish(a, t, 0)
      end
    end)
  end
end

---------------------------------------------------------------------------------------------------
-- 6. attach, reAttach, detach, configureLogging
---------------------------------------------------------------------------------------------------

local provisioning = nil        -- the server's last attach reply (JSON "result" element)

-- the provisioning the app cached from its last attach (sent with the attach parameters)
local function cached_provisioning(a)
  local prov = a:getChild("provisioning")
  if prov ~= nil and #children(prov) > 0 then return prov end
  return nil
end

-- fetch user, domain, provisioning, serverInfo, availableStackFeatures and the feature list
-- (user.features) and answer with them; offline (no answer from the server at all) with a cached
-- provisioning the attach still succeeds, marked by "failure"
local function fetch_provisioning(a, t, allow_offline)
  local path = value(a, "server", "restProvisioningPath") or "settings/softclient/QuateZo"
  local hash = value(a, "identification", "devicehash")
  if hash then path = path .. "?deviceHash=" .. hash end
  rest(a, t, "GET", path, nil, function(a, t, resp, err)
    if err then
      local cached = cached_provisioning(a)
      if allow_offline and err == "ConnectionError" and cached then
        local answer = pal.newAnswer()
        add(answer, "failure", err)
        answer:appendChild(cached)
        return finish(a, t, 0, answer)
      end
      return finish(a, t, err)
    end
    provisioning = json_result(resp)
    if provisioning == nil then
      return finish(a, t, "ConnectionError")
    end
    finish(a, t, 0, object_answer(resp))
  end)
end

function pal.attach(a, t, p)
  local logconf = value(a, "logConfigPath")
  if logconf then pal.log_reload(logconf) end
  teles_c5.clearerror(a, t)
  if cached_provisioning(a) then
    -- the app may go on with the provisioning it cached while the server is asked
    pal.progress(a, t, "ReadyForEarlyUse", pal.newAnswer("information"))
  end
  fetch_provisioning(a, t, true)
end

function pal.reAttach(a, t, p)
  teles_c5.clearerror(a, t)
  fetch_provisioning(a, t, false)
end

function pal.detach(a, t, p)
  for _, f in ipairs(detach_hooks) do
    local ok, e = pcall(f, a, t)
    if not ok then pal.warn("detach: " .. tostring(e)) end
  end
  if sipcsta and sipcsta.release then sipcsta.release(a, t) end
  teles_c5.stoplisten(a, t)
  cookies = {}
  release_timer(t)
end

function pal.configureLogging(a, t, p)
  local file = value(p, "propertiesFile")
  if file then pal.log_reload(file) else pal.log_reload() end
  finish(a, t, 0)
end

---------------------------------------------------------------------------------------------------
-- 7. Transactions of the other parts follow here (directory, recents, features and presence,
--    monitors and meetings, VoIP, CSTA), built on rest / define_rest / finish / on_detach.
---------------------------------------------------------------------------------------------------
