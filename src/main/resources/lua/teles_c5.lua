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

-- percent-encode a path segment or query value (the PAL encodes only a few characters itself)
local function urlencode(s)
  return (tostring(s or ""):gsub("[^%w%-%._~]", function(c)
    return string.format("%%%02X", string.byte(c))
  end))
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
  -- the websocket connects to server.restServer:restServerPort (443 from the app) unless
  -- server.wsServerUrl names host and port: name them after the REST URL
  local url = rest_url(a)
  if url and value(a, "server", "wsServerUrl") == nil then
    add(a:getChild("server"), "wsServerUrl", (url:gsub("^http", "ws"):gsub("rest/v.*$", "websocket")))
  end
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

-- define pal[method]: f(a, t, p) when use(p), otherwise the definition made before (another stack's)
local function define_for(method, use, f)
  local prev = pal[method]
  pal[method] = function(a, t, p)
    if use(p) then return f(a, t, p) end
    if prev then return prev(a, t, p) end
    finish(a, t, "NOT_SUPPORTED")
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

---------------------------------------------------------------------------------------------------
-- features: the user's features (call forwarding and the others), feature codes, announcements,
-- call queues, own numbers, function keys, presence and the TLS/SRTP settings.
--
-- REST routes below the base: GET features (the feature list), GET|PUT features/<short name>
-- (CFU, CFB, CFNR, CFS, CFBN, CLIR, CCNR, CCB, CallbackNumber, ServiceNumber, ParallelRinging,
-- NightMode, CDND; PUT carries status ACTIVE|INACTIVE and the feature's fields), GET featureCodes,
-- GET announcements, GET callQueues, PUT callQueues[/<id>] (agentState, agentDevice), PUT users/me,
-- POST normalize, GET|PUT functionKeys, GET|PUT presence, POST presence/users, GET presence/group,
-- GET|PUT presence/richPresence, GET presence/definitions, PUT users/me/tls, PUT users/me/srtp.
---------------------------------------------------------------------------------------------------
do
  -- the JSON lists dndDevIds and whiteList come back with items named after the list; the app
  -- reads them as devId and number
  local function rename_items(e, list, item)
    for _, c in ipairs(children(e)) do
      if tostring(c:getName()) == list then
        for _, i in ipairs(children(c)) do i:setName(item) end
      else
        rename_items(c, list, item)
      end
    end
    return e
  end

  local function app_lists(e)
    rename_items(e, "dndDevIds", "devId")
    return rename_items(e, "whiteList", "number")
  end

  -- the text fields of a parameter element as a Lua table (the stack selector left out)
  local function leaf_fields(p)
    local body = {}
    for _, c in ipairs(children(p)) do
      local name = tostring(c:getName())
      if #children(c) == 0 and name ~= "stack" then
        body[name] = trim(tostring(c:getText() or ""))
      end
    end
    return body
  end

  -- enable / disable: the feature's fields with the new status; central DND sends its devices
  -- as the whole list (devId*) or as one device to insert or delete
  local function change_body(status)
    return function(p)
      local body = leaf_fields(p)
      body.status = status
      local dnd = p:getChild("dndDevIds")
      if dnd ~= nil then
        local ids = {}
        body.dndDevIds = nil
        for _, c in ipairs(children(dnd)) do
          local name = tostring(c:getName())
          local id = trim(tostring(c:getText() or ""))
          if name == "insert" then
            body.insertDevId = id
          elseif name == "delete" then
            body.deleteDevId = id
          elseif name == "devId" then
            ids[#ids + 1] = id
          end
        end
        if body.insertDevId == nil and body.deleteDevId == nil then
          if #ids > 0 then body.dndDevIds = ids else body.dndDevIds = "" end
        end
      end
      return body
    end
  end

  local function feature_query(resp)
    return app_lists(object_answer(resp))
  end

  for _, f in ipairs({"CFU", "CFB", "CFNR", "CFS", "CFBN", "CLIR", "CallbackNumber", "ServiceNumber",
                      "ParallelRinging", "NightMode", "CDND"}) do
    define_rest("query" .. f, "GET", "features/" .. f, nil, feature_query)
  end
  for _, f in ipairs({"CFU", "CFB", "CFNR", "CFS", "CFBN", "CLIR", "CCNR", "CCB", "CallbackNumber",
                      "ServiceNumber", "ParallelRinging", "NightMode", "CDND"}) do
    define_rest("enable" .. f, "PUT", "features/" .. f, change_body("ACTIVE"))
    define_rest("disable" .. f, "PUT", "features/" .. f, change_body("INACTIVE"))
  end

  define_rest("getFeaturesForUser", "GET", "features", nil, function(resp)
    return app_lists(list_answer(resp, "feature"))
  end)
  define_rest("getFeatureCodes", "GET", "featureCodes", nil, "list", "code")
  define_rest("getAnnouncements", "GET", "announcements", nil, "list", "announcement")

  -- call queues: agentLogin / agentLogout of one queue (id), agentLogout without id leaves all
  local function queue_path(p)
    local id = value(p, "id")
    if id then return "callQueues/" .. id end
    return "callQueues"
  end
  define_rest("queryCallQueue", "GET", "callQueues", nil, "list", "callQueue")
  define_rest("agentLogin", "PUT", queue_path, function(p)
    return {agentState = "LOGGED_IN", agentDevice = value(p, "devId") or ""}
  end)
  define_rest("agentLogout", "PUT", queue_path, function(p)
    return {agentState = "LOGGED_OUT"}
  end)

  -- own numbers
  define_rest("changeUserProperties", "PUT", "users/me", leaf_fields)
  define_rest("normalizeDiallingNumber", "POST", "normalize", leaf_fields, "object")

  -- function keys: insertFunctionKey / replaceFunctionKey {keyNum, action, num, label},
  -- deleteFunctionKey {keyNum}
  local KEY_CHANGES = {insertFunctionKey = "insert", replaceFunctionKey = "replace",
                       deleteFunctionKey = "delete"}
  define_rest("queryFunctionKeys", "GET", "functionKeys", nil, "list", "functionKey")
  define_rest("modifyFunctionKeys", "PUT", "functionKeys", function(p)
    local body = {}
    for _, c in ipairs(children(p)) do
      local kind = KEY_CHANGES[tostring(c:getName())]
      if kind then
        body[kind] = body[kind] or {}
        table.insert(body[kind], leaf_fields(c))
      end
    end
    return body
  end)

  -- presence
  define_rest("queryUserPresence", "GET", "presence", nil, "object")
  define_rest("setUserPresence", "PUT", "presence", leaf_fields)
  define_rest("queryUsersPresence", "POST", "presence/users", function(p)
    local ids = {}
    for _, c in ipairs(children(p:getChild("users"))) do
      ids[#ids + 1] = trim(tostring(c:getText() or ""))
    end
    return {users = ids}
  end, "list", "presence")
  define_rest("queryGroupPresence", "GET", "presence/group", nil, "list", "presence")
  define_rest("enableRichPresence", "PUT", "presence/richPresence", leaf_fields)
  define_rest("queryRichPresence", "GET", "presence/richPresence", nil, "object")
  define_rest("queryRichPresenceDefinitions", "GET", "presence/definitions", nil, function(resp)
    local answer = pal.newAnswer()
    local list = add(answer, "activityList")
    for _, r in ipairs(json_rows(json_result(resp))) do
      r:setName("definition")
      list:appendChild(r)
    end
    return answer
  end)

  -- encryption of the user's calls
  define_rest("enableTLS", "PUT", "users/me/tls", function(p) return {enabled = true} end)
  define_rest("disableTLS", "PUT", "users/me/tls", function(p) return {enabled = false} end)
  define_rest("setSRTP", "PUT", "users/me/srtp", leaf_fields)
end


---------------------------------------------------------------------------------------------------
-- voip: VoIP calls through the device's VoIP engine (library pjsip) and its handover statistics
-- (library hocis). A method whose stack is not VOIP goes on to the definition made before this
-- part (REST, GSM, CSTA), if there is one.
--
-- The engine's events (XML root = handler pjsip.<root>):
--   RegistrationEvent (status, expires, msToWakeup, tlsActive) and IncomingCallEvent (callID,
--   originatingNumber, originatingDisplayName, videoRemote) reach the monitorCalls transaction,
--   which listens for them; CallStateEvent (callID, state, numbers, cause, ...) and DigitsEvent
--   reach the transaction that made or answered the call (the monitor while nobody did);
--   RecordingEvent reaches startRecordingCall's transaction; RequestDone (callID, sipStatus)
--   ends a transfer; AudioSettings / VideoSettings answer get_audio / get_video.
-- A transaction that owns a call stays open with a protected timer until the call is cleared.
---------------------------------------------------------------------------------------------------
do
  local VOIP_KEEP = 20 * 60 * 1000    -- ms; re-armed while a call lives (under Java's 25 minutes)
  local REG_TIMEOUT = 15000           -- ms for the first registration
  local REQUEST_TIMEOUT = 15000       -- ms for an engine request that ends with an event
  local voip = { monitor = nil, started = false, calls = {} }   -- calls: callID -> owner t

  local function is_voip(p)
    local s = value(p, "stack")
    return s ~= nil and s:upper() == "VOIP"
  end

  -- the engine's parameter element with the given children (name -> text)
  local function param(name, fields)
    local e = pjsip:newParameter(name)
    for _, k in ipairs(fields) do
      if k[2] ~= nil then add(e, k[1], k[2]) end
    end
    return e
  end

  -- start the engine once per attach
  local function engine(a, t)
    if not voip.started then
      local cfg = pjsip:newParameter("init")
      add(cfg, "useragent", value(a, "identification", "useragent") or "")
      pjsip.init(a, t, cfg)
      voip.started = true
    end
  end

  -- keep t open while its call or recording lives
  local function keep(t)
    arm_timer(t, VOIP_KEEP, function(a, t)
      if t._voip_live then keep(t) else release_timer(t) end
    end)
  end

  local function done(a, t)
    t._voip_live = nil
    release_timer(t)
  end

  -- define pal[method]: VoIP through f(a, t, p), other stacks through the earlier definition
  local function define_voip(method, f, always)
    define_for(method, function(p) return always or is_voip(p) end, function(a, t, p)
      engine(a, t)
      return f(a, t, p)
    end)
  end

  -- the result of a request the engine carries out at once
  local function simple(a, t, rc)
    if rc ~= nil and rc < 0 then
      finish(a, t, "481")
    else
      finish(a, t, 0)
    end
  end

  -- the event's children (all but skip) as the information of a progress
  local function info_of(ev, skip)
    local info = pal.newAnswer("information")
    for _, c in ipairs(children(ev)) do
      local n = tostring(c:getName())
      -- a block (collaboration{sessionKey} of a call to a conference) is handed on as it is
      if n ~= skip and #children(c) > 0 then info:appendChild(c)
      elseif n ~= skip then add(info, n, tostring(c:getText() or "")) end
    end
    return info
  end

  local function call_param(name, callID)
    return param(name, { { "callID", callID } })
  end

  ---------------------------------------------------------------------------------------------
  -- registration (monitorCalls / stopMonitor / checkNetworkChange)

  define_voip("monitorCalls", function(a, t, p)
    local uri = value(p, "monitorUri") or value(a, "identification", "sipUri") or ""
    local user = uri:match("^([^@]*)") or uri
    local domain = uri:match("@([^;>]*)") or value(a, "identification", "domain") or ""
    local acc = param("account", {
      { "sipUri", uri }, { "username", user }, { "domain", domain },
      { "authname", value(a, "identification", "username") },
      { "password", value(a, "identification", "password") },
      { "proxy", value(a, "provisioning", "OUTBOUND_PROXY_HOST") },
      { "proxyPort", value(a, "provisioning", "OUTBOUND_PROXY_PORT") } })
    pjsip.newAccount(a, t, acc)
    voip.monitor = t
    t._voip_pending = true
    t._on_cancel = function(a, t)
      if voip.monitor == t then voip.monitor = nil end
      pjsip.stoplisten(a, t)
    end
    pjsip.listen(a, t, pjsip:newParameter("registration"))
    arm_timer(t, REG_TIMEOUT, function(a, t)
      if t._voip_pending then
        t._voip_pending = nil
        voip.monitor = nil
        pjsip.stoplisten(a, t)
        finish(a, t, "408 Request Timeout")
      end
    end)
    local rc = pjsip.register(a, t, param("register", { { "expires", "600" } }))
    if rc < 0 then
      t._voip_pending = nil
      voip.monitor = nil
      pjsip.stoplisten(a, t)
      finish(a, t, pjsip.strerror(rc))
    end
  end)

  function pjsip.RegistrationEvent(a, t, ev)
    local status = value(ev, "status") or "200"
    local info = pal.newAnswer(t._voip_pending and "answer" or "information")
    add(info, "msToWakeup", value(ev, "msToWakeup") or "0")
    add(info, "expires", value(ev, "expires") or "0")
    add(info, "tlsActive", value(ev, "tlsActive") or "false")
    if t._voip_pending then
      t._voip_pending = nil
      t._on_timer = nil
      t:restartTimer(VOIP_KEEP * 10, false)
      if status == "200" then
        pal.result(a, t, 0, info)
      else
        voip.monitor = nil
        pjsip.stoplisten(a, t)
        pal.result(a, t, status)
      end
    elseif status == "200" then
      pal.progress(a, t, "RegistrationEvent", info)
    else
      local fail = pal.newAnswer("information")
      add(fail, "cause", status)
      pal.progress(a, t, "Failed", fail)
    end
  end

  define_voip("stopMonitor", function(a, t, p)
    local m = voip.monitor
    voip.monitor = nil
    if m then
      pjsip.stoplisten(a, m)
      release_timer(m)
      pjsip.register(a, t, param("register", { { "expires", "0" } }))
    end
    finish(a, t, 0)
  end)

  define_voip("checkNetworkChange", function(a, t, p)
    if voip.monitor == nil then return finish(a, t, "NO_MONITOR") end
    simple(a, t, pjsip.check_network(a, t, pjsip:newParameter("network")))
  end, true)

  ---------------------------------------------------------------------------------------------
  -- the call's events

  -- t owns the call now: its events come here until the call is cleared
  local function own(t, callID)
    t._voip_live = true
    if callID then voip.calls[callID] = t end
    keep(t)
  end

  function pjsip.IncomingCallEvent(a, t, ev)
    pal.progress(a, t, "IncomingCall", info_of(ev))
  end

  function pjsip.CallStateEvent(a, t, ev)
    local state = value(ev, "state") or ""
    local callID = value(ev, "callID")
    if t ~= voip.monitor and callID and voip.calls[callID] == nil and state ~= "ConnectionCleared" then
      voip.calls[callID] = t
    end
    pal.progress(a, t, state, info_of(ev, "state"))
    if state == "ConnectionCleared" and callID then
      voip.calls[callID] = nil
      if t ~= voip.monitor then done(a, t) end
    end
  end

  function pjsip.DigitsEvent(a, t, ev)
    pal.progress(a, t, "DigitsReceived", info_of(ev))
  end

  ---------------------------------------------------------------------------------------------
  -- making and taking calls

  local function hangup_on_cancel(t)
    t._on_cancel = function(a, t)
      for id, owner in pairs(voip.calls) do
        if owner == t then pjsip.hangup(a, t, call_param("hangup", id)) end
      end
      t._voip_live = nil
    end
  end

  local function make_call(a, t, p)
    local rc = pjsip.make_call(a, t, param("make_call", {
      { "destinationUri", value(p, "destinationUri") },
      { "originatingUri", value(p, "originatingUri") },
      { "restrictCallerID", value(p, "restrictCallerID") },
      { "video", value(p, "announceVideo") },
      { "acceptIncomingVideo", value(p, "acceptIncomingVideo") },
      { "meetingToken", value(p, "meetingToken") } }))
    if rc < 0 then return finish(a, t, "481") end
    own(t)
    hangup_on_cancel(t)
    pal.result(a, t, 0)
  end

  define_voip("makeCall", make_call)

  -- the current call is held, then a new call is made (its events come to this transaction)
  define_voip("consultationCall", function(a, t, p)
    local held = value(p, "callID")
    if held then pjsip.hold(a, t, call_param("hold", held)) end
    make_call(a, t, p)
  end)

  local function answer(a, t, p)
    local held = value(p, "callToBeHeld")
    if held then pjsip.hold(a, t, call_param("hold", held)) end
    local callID = value(p, "callID")
    local rc = pjsip.answer_call(a, t, param("answer_call", {
      { "callID", callID }, { "video", value(p, "announceVideo") } }))
    if rc < 0 then
      local answer = pal.newAnswer()
      add(answer, "cause", pjsip.strerror(rc))
      return finish(a, t, "FAILED", answer)
    end
    own(t, callID)
    hangup_on_cancel(t)
    pal.result(a, t, 0)
  end

  define_voip("answerCall", answer)
  define_voip("acceptTransfer", answer)

  local function hangup(a, t, callID, sipStatus, dest)
    return pjsip.hangup(a, t, param("hangup", {
      { "callID", callID }, { "sipStatus", sipStatus }, { "destinationUri", dest } }))
  end

  define_voip("clearCall", function(a, t, p)
    simple(a, t, hangup(a, t, value(p, "callID"), value(p, "sipStatus")))
  end)

  -- a ringing call is sent on to another destination (the voicemail)
  define_voip("deflectCall", function(a, t, p)
    simple(a, t, hangup(a, t, value(p, "callID"), "302 Moved Temporarily", value(p, "destinationUri")))
  end)

  -- VoIP: by call ID; a makeCall that has no call ID yet comes with its transaction ID (and the
  -- stack CSTA): then the call this script made for that transaction is ended
  local prev_cancel = pal.cancelCall
  pal.cancelCall = function(a, t, p)
    local callID = value(p, "callID")
    local tid = value(p, "transactionID")
    if not is_voip(p) and tid then
      for id, owner in pairs(voip.calls) do
        if tostring(owner.ID) == tid then callID = id end
      end
      if callID == nil and prev_cancel then return prev_cancel(a, t, p) end
    elseif not is_voip(p) then
      if prev_cancel then return prev_cancel(a, t, p) end
    end
    local answer = pal.newAnswer()
    if callID then
      engine(a, t)
      hangup(a, t, callID)
      add(answer, "callID", callID)
    end
    finish(a, t, 0, answer)
  end

  ---------------------------------------------------------------------------------------------
  -- in the call

  define_voip("holdCall", function(a, t, p)
    simple(a, t, pjsip.hold(a, t, call_param("hold", value(p, "callID"))))
  end)

  -- a re-INVITE takes the held call back
  define_voip("retrieveCall", function(a, t, p)
    simple(a, t, pjsip.reinvite(a, t, call_param("reinvite", value(p, "callID"))))
  end)

  define_voip("alternateCall", function(a, t, p)
    local rc = pjsip.hold(a, t, call_param("hold", value(p, "callID")))
    if rc >= 0 then rc = pjsip.reinvite(a, t, call_param("reinvite", value(p, "heldCall"))) end
    simple(a, t, rc)
  end)

  -- the active call ends and the held one is taken back
  define_voip("reconnectCall", function(a, t, p)
    hangup(a, t, value(p, "callID"))
    simple(a, t, pjsip.reinvite(a, t, call_param("reinvite", value(p, "heldCall"))))
  end)

  define_voip("generateDigits", function(a, t, p)
    simple(a, t, pjsip.dial_dtmf(a, t, param("dial_dtmf", {
      { "callID", value(p, "callID") }, { "digits", value(p, "digits") } })))
  end)

  define_voip("muteCall", function(a, t, p)
    simple(a, t, pjsip.mute(a, t, param("mute", {
      { "callID", value(p, "callID") }, { "mute", value(p, "mute") } })))
  end)

  -- blind (destinationUri) or attended (heldCall) transfer; the answer carries the SIP status
  define_voip("transferCall", function(a, t, p)
    local rc
    if value(p, "heldCall") then
      rc = pjsip.xfer_replaces(a, t, param("xfer_replaces", {
        { "callID", value(p, "callID") }, { "heldCall", value(p, "heldCall") } }))
    else
      rc = pjsip.xfer(a, t, param("xfer", {
        { "callID", value(p, "callID") }, { "destinationUri", value(p, "destinationUri") } }))
    end
    local function status(s)
      local answer = pal.newAnswer()
      add(answer, "sipStatus", s)
      finish(a, t, 0, answer)
    end
    if rc < 0 then return status("481 Call/Transaction Does Not Exist") end
    t._voip_done = status
    arm_timer(t, REQUEST_TIMEOUT, function(a, t) status("408 Request Timeout") end)
  end)

  function pjsip.RequestDone(a, t, ev)
    local f = t._voip_done
    t._voip_done = nil
    if f then f(value(ev, "sipStatus") or "200 OK") end
  end

  -- the engine mixes the two calls (a local three-party conference)
  pal.conferenceCall = function(a, t, p)
    engine(a, t)
    simple(a, t, pjsip.update(a, t, param("update", {
      { "callID", value(p, "callID") }, { "heldCall", value(p, "heldCall") }, { "conference", "true" } })))
  end

  -- the recording's events (RecordingActive; RecordingStopped when the call ends) come to the
  -- transaction that started it, until the call ends or stopRecordingCall
  local recorders = {}                -- callID -> startRecordingCall's t

  define_voip("startRecordingCall", function(a, t, p)
    local callID = value(p, "callID")
    local rc = pjsip.sip_request(a, t, param("sip_request", {
      { "callID", callID }, { "request", "startRecording" } }))
    if rc < 0 then return simple(a, t, rc) end
    if callID then recorders[callID] = t end
    own(t)
    pal.result(a, t, 0)
  end)

  function pjsip.RecordingEvent(a, t, ev)
    local state = value(ev, "state") or ""
    pal.progress(a, t, state, info_of(ev, "state"))
    if state == "RecordingStopped" then
      recorders[value(ev, "callID") or ""] = nil
      done(a, t)
    end
  end

  define_voip("stopRecordingCall", function(a, t, p)
    local callID = value(p, "callID")
    local rc = pjsip.sip_request(a, t, param("sip_request", {
      { "callID", callID }, { "request", "stopRecording" } }))
    local rec = callID and recorders[callID]
    if rec and rc >= 0 then
      recorders[callID] = nil
      done(a, rec)
    end
    simple(a, t, rc)
  end)

  ---------------------------------------------------------------------------------------------
  -- audio and video settings

  local function codecs_answer(a, t, ev)
    local answer = pal.newAnswer()
    local codecs = add(answer, "codecs")
    for _, c in ipairs(children(ev:getChild("codecs"))) do
      add(codecs, "enabledCodec", tostring(c:getText() or ""))
    end
    finish(a, t, 0, answer)
  end

  local function get_settings(fn)
    return function(a, t, p)
      t._voip_done = nil
      arm_timer(t, REQUEST_TIMEOUT, function(a, t) finish(a, t, "408 Request Timeout") end)
      local rc = fn(a, t, pjsip:newParameter("settings"))
      if rc < 0 then finish(a, t, pjsip.strerror(rc)) end
    end
  end

  pjsip.AudioSettings = codecs_answer
  pjsip.VideoSettings = codecs_answer
  define_voip("getDeviceAudio", get_settings(function(a, t, e) return pjsip.get_audio(a, t, e) end))
  define_voip("getDeviceVideo", get_settings(function(a, t, e) return pjsip.get_video(a, t, e) end))
  define_voip("setDeviceAudio", function(a, t, p) simple(a, t, pjsip.set_audio(a, t, p)) end)
  define_voip("setDeviceVideo", function(a, t, p) simple(a, t, pjsip.set_video(a, t, p)) end)
  for _, m in ipairs({ "transmitCallVideo", "pauseCallVideo", "rotateCallVideoInput" }) do
    local name = m
    pal[name] = function(a, t, p)
      engine(a, t)
      local e = param("update", { { "callID", value(p, "callID") }, { "video", name } })
      simple(a, t, pjsip.update(a, t, e))
    end
  end

  ---------------------------------------------------------------------------------------------
  -- handover statistics (hocis)

  pal.updateConfigurationParameters = function(a, t, p)
    engine(a, t)
    local h = p:getChild("hocis") or hocis:newParameter("hocis")
    simple(a, t, hocis.config_update(a, t, h))
  end

  pal.putHocisEvent = function(a, t, p)
    engine(a, t)
    simple(a, t, hocis.put_event(a, t, param("put_event", {
      { "callID", value(p, "callID") }, { "event", value(p, "event") } })))
  end

  -- OK, LOW or NOTCONNECTED from the radio's signal: wifi rssi in dBm, mobile rssi in ASU (0..31)
  local function radio_status(e, low)
    if e == nil then return nil end
    local rssi = tonumber(value(e, "rssi") or "")
    if rssi == nil then return "NOTCONNECTED" end
    if rssi < low then return "LOW" end
    return "OK"
  end

  pal.propagateNetworkAvailability = function(a, t, p)
    engine(a, t)
    local answer = pal.newAnswer()
    local wifi, mobile = p:getChild("wifi"), p:getChild("mobile")
    if wifi then
      hocis.wlan_update(a, t, wifi)
      -- rssi arrives as dBm + 100 (NetworkAvailability.convertWifiRssi): 20 is -80 dBm
      add(add(answer, "wifi"), "status", radio_status(wifi, 20))
    end
    if mobile then
      hocis.mobile_update(a, t, mobile)
      add(add(answer, "mobile"), "status", radio_status(mobile, 5))
    end
    finish(a, t, 0, answer)
  end

  on_detach(function(a, t)
    if voip.started then
      if voip.monitor then pjsip.stoplisten(a, voip.monitor) end
      voip.monitor = nil
      voip.calls = {}
      pjsip.release(a, t)
      hocis.release(a, t)
    end
  end)
end

---------------------------------------------------------------------------------------------------
-- csta: the user's desk phone, controlled over SIP-CSTA (library sipcsta: ECMA-323 requests and
-- events in one SIP dialog, which the first sipcsta.submit opens with an INVITE). The CSTA
-- server's address comes from the provisioning (CSTA_SERVER, CSTA_SERVER_PORT, CSTA_TRANSPORT)
-- and is put into server.cstaServer, cstaServerPort and cstaTransport, where submit reads it.
-- Transactions with the stack CSTA: monitorCalls / stopMonitor (MonitorStart / MonitorStop of the
-- user's device), makeCall (MakeCall), cancelCall and clearCall (ClearConnection),
-- checkNetworkChange; and enableCTI / queryCTI, the user's device that CTI controls. Other stacks
-- go on to the definition made before this part.
-- The server's answers reach sipcsta.<root of the answer> for the transaction that asked; its
-- events reach the monitor (sipcsta.monitorEvent), which hands the events of a call that a
-- makeCall made to that transaction, and all others to the app's monitor.
---------------------------------------------------------------------------------------------------
do
  local CSTA_TIMEOUT = 15000          -- ms for an answer of the CSTA server
  local CSTA_KEEP = 20 * 60 * 1000    -- ms; re-armed while a call lives (under Java's 25 minutes)
  local csta = { monitor = nil, calls = {}, device = nil }   -- calls: callID -> makeCall's t

  local function is_csta(p)
    local s = value(p, "stack")
    return s ~= nil and s:upper() == "CSTA"
  end

  -- define pal[method]: CSTA through f(a, t, p), other stacks through the earlier definition
  local function define_csta(method, f)
    define_for(method, is_csta, f)
  end

  -- server.cstaServer* from the provisioning of the last attach (or the one the app cached); the
  -- SIP domain is the PBX's domain when the user logged in without one
  local function server_address(a)
    local dom = provisioning and value(provisioning, "domain", "domainName")
    if dom and value(a, "identification", "domain") == nil and value(a, "provisioning", "domainName") == nil then
      add(a:getChild("provisioning") or add(a, "provisioning"), "domainName", dom)
    end
    local srv = a:getChild("server") or add(a, "server")
    for _, k in ipairs({ { "CSTA_SERVER", "cstaServer" }, { "CSTA_SERVER_PORT", "cstaServerPort" },
                         { "CSTA_TRANSPORT", "cstaTransport" } }) do
      local v = (provisioning and value(provisioning, "provisioning", k[1])) or value(a, "provisioning", k[1])
      if v then
        srv:removeChild(k[2])
        add(srv, k[2], v)
      end
    end
  end

  -- send the request for t; k(a, t, answer) with the server's answer, or k(a, t, nil, err)
  local function submit(a, t, req, k)
    server_address(a)
    t._csta_k = k
    arm_timer(t, CSTA_TIMEOUT, function(a, t)
      t._csta_k = nil
      k(a, t, nil, "408 Request Timeout")
    end)
    local rc = sipcsta.submit(a, t, req, "INVITE")
    if rc < 0 and t._csta_k then
      t._csta_k = nil
      t._on_timer = nil
      k(a, t, nil, "ConnectionError")
    end
  end

  local function answered(a, t, answer, err)
    local k = t._csta_k
    t._csta_k = nil
    t._on_timer = nil
    if k then k(a, t, answer, err) end
  end

  for _, name in ipairs({ "MonitorStartResponse", "MonitorStopResponse", "MakeCallResponse",
                          "ClearConnectionResponse" }) do
    sipcsta[name] = function(a, t, answer) answered(a, t, answer) end
  end

  function sipcsta.CSTAErrorCode(a, t, e)
    local c = children(e)[1]
    answered(a, t, nil, c and tostring(c:getText() or "") or "CSTAErrorCode")
  end

  function sipcsta.SIPErrorResponse(a, t, e)
    answered(a, t, nil, value(e, "status") or "ConnectionError")
  end

  -- a lost dialog ends the monitor and the calls
  local function lost(a, t)
    for id, owner in pairs(csta.calls) do
      local info = pal.newAnswer("information")
      add(info, "callID", id)
      pal.progress(a, owner, "ConnectionCleared", info)
      release_timer(owner)
    end
    csta.calls = {}
    local m = csta.monitor
    csta.monitor = nil
    if m then
      sipcsta.stoplisten(a, m, m)
      release_timer(m)
      pal.progress(a, m, "MonitorLost", pal.newAnswer("information"))
    end
    sipcsta.close(a, t)
  end

  -- an answer without body; a BYE of the server ends the dialog
  function sipcsta.SIPEmptyResponse(a, t, e)
    if value(e, "CSeq") == "BYE" then return lost(a, t) end
    answered(a, t, e)
  end

  function sipcsta.TransportDisconnected(a, t, e)
    lost(a, t)
  end

  ---------------------------------------------------------------------------------------------
  -- the events

  local CONNECTIONS = { "connection", "initiatedConnection", "originatedConnection",
                        "establishedConnection", "droppedConnection", "heldConnection",
                        "retrievedConnection", "transferredConnection" }

  local function call_id(ev)
    for _, c in ipairs(CONNECTIONS) do
      local id = value(ev, c, "callID")
      if id then return id end
    end
    return nil
  end

  local function keep(t)
    arm_timer(t, CSTA_KEEP, function(a, t) keep(t) end)
  end

  function sipcsta.monitorEvent(a, t, ev)
    local name = value(ev, "event") or ""
    local callID = call_id(ev)
    if callID == nil or not name:match("Event$") then return end
    local state = name:gsub("Event$", "")
    if state == "Failed" then state = "ConnectionCleared" end
    local info = pal.newAnswer("information")
    add(info, "callID", callID)
    local calling = value(ev, "callingDevice", "deviceIdentifier") or value(ev, "initiatingDevice", "deviceIdentifier")
    local called = value(ev, "calledDevice", "deviceIdentifier")
    if calling then add(info, "originatingUri", calling) end
    if called then add(info, "destinationUri", called) end
    local cause = value(ev, "cause")
    if cause then add(info, "cause", cause) end
    local owner = csta.calls[callID]
    pal.progress(a, owner or t, state, info)
    if state == "ConnectionCleared" and owner then
      csta.calls[callID] = nil
      release_timer(owner)
    end
  end

  ---------------------------------------------------------------------------------------------
  -- the transactions

  pal.enableCTI = function(a, t, p)
    csta.device = value(p, "devId")
    finish(a, t, 0)
  end

  pal.queryCTI = function(a, t, p)
    local answer = pal.newAnswer()
    if csta.device then add(answer, "devId", csta.device) end
    finish(a, t, 0, answer)
  end

  define_csta("monitorCalls", function(a, t, p)
    local req = sipcsta:newRequest("MonitorStart")
    add(add(req, "monitorObject"), "deviceObject", value(p, "monitorUri") or value(a, "identification", "sipUri"))
    submit(a, t, req, function(a, t, answer, err)
      if err then
        if csta.monitor == t then csta.monitor = nil end
        sipcsta.stoplisten(a, t, t)
        return finish(a, t, err)
      end
      t._csta_xref = value(answer, "monitorCrossRefID")
      t._on_cancel = function(a, t)
        if csta.monitor == t then csta.monitor = nil end
        sipcsta.stoplisten(a, t, t)
      end
      pal.result(a, t, 0)
    end)
    -- the dialog exists once submit returns: events are listened for from now on
    if t._csta_k then
      csta.monitor = t
      sipcsta.listen(a, t, sipcsta:newRequest("monitor"))
    end
  end)

  define_csta("stopMonitor", function(a, t, p)
    local m = csta.monitor
    csta.monitor = nil
    if m == nil then return finish(a, t, 0) end
    sipcsta.stoplisten(a, m, m)
    release_timer(m)
    local req = sipcsta:newRequest("MonitorStop")
    add(req, "monitorCrossRefID", m._csta_xref)
    submit(a, t, req, function(a, t, answer, err)
      -- the dialog ends with a BYE, unless the server could not be reached at all
      if err == "ConnectionError" then sipcsta.close(a, t) else sipcsta.release(a, t) end
      finish(a, t, err or 0)
    end)
  end)

  define_csta("makeCall", function(a, t, p)
    local req = sipcsta:newRequest("MakeCall")
    add(req, "callingDevice", value(p, "originatingUri") or value(a, "identification", "sipUri"))
    add(req, "calledDirectoryNumber", value(p, "destinationUri"))
    add(req, "autoOriginate", value(p, "autoOriginate") or "prompt")
    submit(a, t, req, function(a, t, answer, err)
      if err then return finish(a, t, err) end
      local callID = value(answer, "callingDevice", "callID")
      local result = pal.newAnswer()
      if callID then
        csta.calls[callID] = t
        add(result, "callID", callID)
        keep(t)
      end
      pal.result(a, t, 0, result)
    end)
  end)

  -- the CSTA call named by callID, or the call of the makeCall with the transactionID
  local function call_of(p)
    local callID = value(p, "callID")
    local tid = value(p, "transactionID")
    if callID == nil and tid then
      for id, owner in pairs(csta.calls) do
        if tostring(owner.ID) == tid then callID = id end
      end
    end
    return callID
  end

  local function clear(a, t, p, callID)
    if callID == nil then return finish(a, t, "481") end
    local req = sipcsta:newRequest("ClearConnection")
    local c = add(req, "connectionToBeCleared")
    add(c, "callID", callID)
    add(c, "deviceID", value(p, "deviceID") or value(a, "identification", "sipUri"))
    submit(a, t, req, function(a, t, answer, err)
      if err then return finish(a, t, err) end
      local result = pal.newAnswer()
      add(result, "callID", callID)
      finish(a, t, 0, result)
    end)
  end

  define_csta("clearCall", function(a, t, p) clear(a, t, p, value(p, "callID")) end)

  -- a transactionID that names no CSTA call goes on to the earlier definition (VoIP sends its
  -- own cancel of a call without ID with the stack CSTA)
  local prev_cancel = pal.cancelCall
  pal.cancelCall = function(a, t, p)
    if is_csta(p) then
      local callID = call_of(p)
      if callID or value(p, "transactionID") == nil or prev_cancel == nil then
        return clear(a, t, p, callID)
      end
    end
    if prev_cancel then return prev_cancel(a, t, p) end
    finish(a, t, "NOT_SUPPORTED")
  end

  define_csta("checkNetworkChange", function(a, t, p)
    sipcsta.check_network(a, t, t)
    finish(a, t, 0)
  end)
end

---------------------------------------------------------------------------------------------------
-- directory: the address book, contact groups (the favourites are the group without a name),
-- pictures, the user's devices, push tokens and the client data store.
--
-- REST routes below the base: GET contacts[?id=ID][&modifiedSince=MS], GET contacts/<id>/picture,
-- GET|PUT users/me/picture, GET|PUT contactGroups, DELETE contactGroups/<name>,
-- GET devices[?deep=true][&forCsta=true], POST pushTokens, DELETE pushTokens?deviceId&token&app,
-- GET clientData?keys=K1,K2, PUT clientData.
---------------------------------------------------------------------------------------------------
do

  -- the first element named name among e and e's own parameters child (client data sends its
  -- content wrapped in one more parameters element)
  local function param_block(p, name)
    local c = p:getChild(name)
    if c == nil then
      local inner = p:getChild("parameters")
      if inner ~= nil then c = inner:getChild(name) end
    end
    return c
  end

  -- leaf fields of the elements of p named name, as a list of Lua tables
  local function entries(p, name)
    local out = {}
    for _, c in ipairs(children(p)) do
      if tostring(c:getName()) == name then
        local e = {}
        for _, f in ipairs(children(c)) do
          e[tostring(f:getName())] = trim(tostring(f:getText() or ""))
        end
        out[#out + 1] = e
      end
    end
    return out
  end

  define_rest("getAddressBookEntries", "GET", function(p)
    local q = {}
    local id = value(p, "id")
    local since = value(p, "lastModified")
    if id then q[#q + 1] = "id=" .. urlencode(id) end
    if since then q[#q + 1] = "modifiedSince=" .. urlencode(since) end
    if #q == 0 then return "contacts" end
    return "contacts?" .. table.concat(q, "&")
  end, nil, "list", "entry")

  -- rows contactGroupName, contactGroupId and one contact{contactId, favoriteNumberType} per member
  define_rest("queryContactGroups", "GET", "contactGroups", nil, function(resp)
    local answer = list_answer(resp, "contactGroup")
    for _, g in ipairs(children(answer)) do
      local members = g:getChild("contacts")
      if members ~= nil then
        g:removeChild("contacts")
        for _, m in ipairs(children(members)) do
          m:setName("contact")
          g:appendChild(m)
        end
      end
    end
    return answer
  end)

  define_rest("modifyContactGroup", "PUT", "contactGroups", function(p)
    local body = { contactGroupName = value(p, "contactGroupName") or "" }
    local ins = entries(p, "insert")
    local del = entries(p, "delete")
    if #ins > 0 then body.insert = ins end
    if #del > 0 then body.delete = del end
    return body
  end)

  define_rest("deleteContactGroup", "DELETE", function(p)
    return "contactGroups/" .. urlencode(value(p, "contactGroupName"))
  end)

  -- the picture of an address book entry, or the user's own one: Picture (base64)
  define_rest("readUserPicture", "GET", function(p)
    local id = value(p, "contactId")
    if id then return "contacts/" .. urlencode(id) .. "/picture" end
    return "users/me/picture"
  end, nil, "object")

  define_rest("uploadUserPicture", "PUT", "users/me/picture", function(p)
    return { pictureData = value(p, "pictureData") or "" }
  end)

  -- devices{device{id, ..., phoneNumbers{phoneNumber{e164, netNumber, dir, hide}}}}
  define_rest("queryDevicesForUser", "GET", function(p)
    local q = {}
    if value(p, "deep") then q[#q + 1] = "deep=" .. urlencode(value(p, "deep")) end
    if value(p, "forCsta") then q[#q + 1] = "forCsta=" .. urlencode(value(p, "forCsta")) end
    if #q == 0 then return "devices" end
    return "devices?" .. table.concat(q, "&")
  end, nil, "object")

  define_rest("storePushTokenForDevice", "POST", "pushTokens", function(p)
    local body = {}
    for _, k in ipairs({ "deviceId", "token", "bundle", "replace", "app", "os" }) do
      body[k] = value(p, k)
    end
    local scope = {}
    for _, c in ipairs(children(p:getChild("scope"))) do
      scope[#scope + 1] = tostring(c:getName())
    end
    if #scope > 0 then body.scope = scope end
    return body
  end)

  define_rest("deletePushToken", "DELETE", function(p)
    local path = "pushTokens?deviceId=" .. urlencode(value(p, "deviceId")) .. "&token=" .. urlencode(value(p, "token"))
    if value(p, "app") then path = path .. "&app=" .. urlencode(value(p, "app")) end
    return path
  end)

  -- kvpairs{kvpair{key, value}}
  define_rest("queryClientData", "GET", function(p)
    local keys = {}
    for _, c in ipairs(children(param_block(p, "kvkeys"))) do
      keys[#keys + 1] = urlencode(trim(tostring(c:getText() or "")))
    end
    return "clientData?keys=" .. table.concat(keys, ",")
  end, nil, "object")

  define_rest("storeClientData", "PUT", "clientData", function(p)
    local pairs_ = entries(param_block(p, "kvpairs"), "kvpair")
    for _, kv in ipairs(pairs_) do
      kv.key = kv.key or ""
      kv.value = kv.value or ""
    end
    if #pairs_ == 0 then return {} end
    return { kvpairs = pairs_ }
  end)
end

---------------------------------------------------------------------------------------------------
-- recents: the call log, the call-queue (ACD) call log and the unified messages (voicemail, fax,
-- recordings; readUmsMessage stores the message's file where the app says).
--
-- REST routes below the base: GET callLogs?startTime=MS, DELETE callLogs/<id>, POST callLogs/seen,
-- GET acdCallLogs?limit=N, POST acdCallLogs/seen, GET ums[?messageType=T], GET ums/<id>/content
-- ({"content": base64}), DELETE ums/<id>, POST ums/<id>/seen.
---------------------------------------------------------------------------------------------------
do

  define_rest("getCallLogByUserId", "GET", function(p)
    return "callLogs?startTime=" .. urlencode(value(p, "startTime") or "0")
  end, nil, "list", "callLog")

  define_rest("deleteServerCallLog", "DELETE", function(p)
    return "callLogs/" .. urlencode(value(p, "id"))
  end)

  local function mark_call_logs(a, t, p)
    local ids = {}
    for _, c in ipairs(children(p:getChild("callLogIds"))) do
      local id = trim(tostring(c:getText() or ""))
      if id ~= "" then ids[#ids + 1] = id end
    end
    if #ids == 0 then return finish(a, t, 0) end
    rest(a, t, "POST", "callLogs/seen", { ids = ids }, function(a, t, resp, err)
      finish(a, t, err or 0)
    end)
  end
  pal.markAsReadCallLog = mark_call_logs

  -- acdCallLog{entry{callId, queueId, callType, startedAtMillis, ...}}
  define_rest("readAcdCallLog", "GET", function(p)
    return "acdCallLogs?limit=" .. urlencode(value(p, "limit") or "1000")
  end, nil, function(resp)
    local answer = pal.newAnswer()
    local list = add(answer, "acdCallLog")
    for _, r in ipairs(json_rows(json_result(resp))) do
      r:setName("entry")
      list:appendChild(r)
    end
    return answer
  end)

  pal.markAcdCallLogAsSeen = function(a, t, p)
    local seen = {}
    for _, c in ipairs(children(p:getChild("acdCallLogIds"))) do
      seen[#seen + 1] = {
        callId = value(c, "callId") or "",
        queueId = value(c, "queueId") or "",
        startedAtMillis = value(c, "startedAtMillis") or "",
      }
    end
    if #seen == 0 then return finish(a, t, 0) end
    rest(a, t, "POST", "acdCallLogs/seen", { entries = seen }, function(a, t, resp, err)
      finish(a, t, err or 0)
    end)
  end

  define_rest("getUmsMessages", "GET", function(p)
    local kind = value(p, "messageType")
    if kind then return "ums?messageType=" .. urlencode(kind) end
    return "ums"
  end, nil, "list", "message")

  -- the message's file goes straight to outputFile (the PAL decodes the base64 field content)
  pal.readUmsMessage = function(a, t, p)
    local id = value(p, "id")
    local file = value(p, "outputFile")
    if id == nil or file == nil then return finish(a, t, "MANDATORY_PARAMETER_MISSING") end
    rest(a, t, "GET", "ums/" .. urlencode(id) .. "/content", nil, function(a, t, resp, err)
      finish(a, t, err or 0)
    end, { dataFile = file, dataTag = "content" })
  end

  define_rest("deleteUmsMessage", "DELETE", function(p)
    return "ums/" .. urlencode(value(p, "id"))
  end)

  define_rest("markAsReadUmsMessage", "POST", function(p)
    return "ums/" .. urlencode(value(p, "id")) .. "/seen"
  end, function() return {} end)
end

---------------------------------------------------------------------------------------------------
-- monitors: callback and call-through calls that the server places, the GSM call monitor and the
-- GSM call transfer, meetings and conferences (their participants and the conference monitor).
--
-- REST routes below the base: POST calls {destinationUri, originatingUri, callMode,
-- restrictCallerID, autoOriginate}, DELETE calls (the user's pending call), GET gsmCalls,
-- POST gsmCalls/<dialogId>/transfer {secondDialog, destinationUri, responseTimeout},
-- GET meetings[?meetingId=ID], GET conferences/adhoc, GET conferences/<sessionKey>,
-- GET conferences/<sessionKey>/participants,
-- POST conferences/<sessionKey>/participants/<participantId>/<mute|unmute|pin|unpin|attention|
-- withdrawAttention|admit|drop>, POST conferences/<sessionKey>/invitations {userId|destinationUri},
-- POST conferences/<sessionKey>/migrations {callID}.
-- Websockets: gsmCalls (events Established / ConnectionCleared with dialogId, number, mobile) and
-- conferences (first message {sessionKey, meetingId}; events ParticipantsTalking /
-- ParticipantsChanged with meetingId and participants). The server names an event's kind in the
-- JSON key "type". A monitor whose websocket the server closes reports MonitorLost and opens it
-- again; once open again it reports MonitorActive (GSM) or MonitorRestart (conference).
---------------------------------------------------------------------------------------------------
do
  local MONITOR_RETRY = 3000          -- ms before a lost monitor opens its websocket again
  local monitors = { gsm = nil, conf = {} }   -- conf: meetingToken -> monitor transaction

  local function stack_is(p, ...)
    local s = value(p, "stack")
    if s == nil then return false end
    for _, n in ipairs({ ... }) do
      if s:upper() == n then return true end
    end
    return false
  end


  -- the fields of a websocket event, as the information of a progress (without "type")
  local function event_info(ev)
    local info = pal.newAnswer("information")
    for _, c in ipairs(children(ev)) do
      if c:getName() ~= "type" then info:appendChild(c) end
    end
    return info
  end

  -- Keep a monitor's websocket open for transaction t: the first open gives the result SUCCESS,
  -- each message with a "type" the progress of that name, a close by the server MonitorLost and,
  -- after MONITOR_RETRY, a new open that gives the progress `reopened`. A first open that fails
  -- ends the transaction with the error.
  local function run_monitor(a, t, path, first, reopened)
    local function on_event(a, t, ev)
      local kind = value(ev, "type")
      if kind then pal.progress(a, t, kind, event_info(ev)) end
    end
    local open
    local function on_close(a, t, err)
      t._connected = nil
      if t._stopped then return end
      if not t._opened then
        return finish(a, t, err)
      end
      if not t._lost then
        t._lost = true
        pal.progress(a, t, "MonitorLost", pal.newAnswer("information"))
      end
      arm_timer(t, MONITOR_RETRY, function(a, t) if not t._stopped then open(a, t) end end)
    end
    local function on_open(a, t, resp)
      t._connected = true
      if not t._opened then
        t._opened = true
        pal.result(a, t, 0)
      elseif t._lost then
        t._lost = nil
        pal.progress(a, t, reopened, pal.newAnswer("information"))
      end
    end
    open = function(a, t)
      websocket(a, t, path, first, on_open, on_event, on_close)
    end
    t._on_cancel = function(a, t)
      t._stopped = true
      -- a CLOSE without an open websocket would open a new one
      if t._connected then stop_websocket(a, t) end
    end
    open(a, t)
  end

  -- end a monitor transaction (its websocket closes; Java then drops it)
  local function stop_monitor(a, t, mon)
    if mon ~= nil then pal.cancel(a, t, tonumber(mon.ID)) end
  end

  -- callback / call-through: the server places the call (stack SOAP or REST with a callMode)
  define_for("makeCall", function(p) return value(p, "callMode") ~= nil and stack_is(p, "SOAP", "REST") end,
    function(a, t, p)
      local dest = value(p, "destinationUri")
      if dest == nil then return finish(a, t, "MANDATORY_PARAMETER_MISSING") end
      local body = { destinationUri = dest, callMode = value(p, "callMode") }
      body.originatingUri = value(p, "originatingUri")
      body.restrictCallerID = value(p, "restrictCallerID") == "true"
      body.autoOriginate = value(p, "autoOriginate")
      rest(a, t, "POST", "calls", body, function(a, t, resp, err)
        finish(a, t, err or 0)
      end)
    end)

  define_for("cancelCall", function(p) return stack_is(p, "SOAP", "REST") and value(p, "callID") == nil end,
    function(a, t, p)
      rest(a, t, "DELETE", "calls", nil, function(a, t, resp, err)
        finish(a, t, err or 0)
      end)
    end)

  -- the GSM call monitor (stack REST)
  define_for("monitorCalls", function(p) return stack_is(p, "REST") end, function(a, t, p)
    if monitors.gsm ~= nil and not monitors.gsm._stopped then
      stop_monitor(a, t, monitors.gsm)
    end
    monitors.gsm = t
    run_monitor(a, t, "gsmCalls", nil, "MonitorActive")
  end)

  define_for("stopMonitor", function(p) return stack_is(p, "REST") end, function(a, t, p)
    local mon = monitors.gsm
    monitors.gsm = nil
    stop_monitor(a, t, mon)
    finish(a, t, 0)
  end)

  define_rest("queryGSMCall", "GET", "gsmCalls", nil, "list", "call")

  pal.transferGSMCall = function(a, t, p)
    local id = value(p, "dialogId")
    if id == nil then return finish(a, t, "MANDATORY_PARAMETER_MISSING") end
    local body = { secondDialog = value(p, "secondDialog"), destinationUri = value(p, "destinationUri") }
    body.responseTimeout = tonumber(value(p, "responseTimeout"))
    rest(a, t, "POST", "gsmCalls/" .. urlencode(id) .. "/transfer", body, function(a, t, resp, err)
      local answer = pal.newAnswer()
      add(answer, "dialogId", value(json_result(resp), "dialogId") or id)
      finish(a, t, err or 0, answer)
    end)
  end

  -- meetings and conferences
  define_rest("queryMeetings", "GET", function(p)
    local id = value(p, "meetingId")
    if id then return "meetings?meetingId=" .. urlencode(id) end
    return "meetings"
  end, nil, "list", "meeting")

  pal.queryConferenceSession = function(a, t, p)
    if value(p, "adhoc") ~= "true" then return finish(a, t, "MANDATORY_PARAMETER_MISSING") end
    rest(a, t, "GET", "conferences/adhoc", nil, function(a, t, resp, err)
      if err then return finish(a, t, err) end
      finish(a, t, 0, object_answer(resp))
    end)
  end

  local function session_path(p, more)
    return "conferences/" .. urlencode(value(p, "sessionKey")) .. (more or "")
  end

  define_rest("queryConference", "GET", function(p) return session_path(p) end, nil, "object")
  define_rest("queryConferenceParticipants", "GET", function(p)
    return session_path(p, "/participants")
  end, nil, "list", "participant")

  local requests = {
    muteConferenceParticipant = "mute", unmuteConferenceParticipant = "unmute",
    pinConferenceParticipant = "pin", unpinConferenceParticipant = "unpin",
    requestConferenceAttention = "attention", withdrawRequestForAttention = "withdrawAttention",
    admitConferenceParticipant = "admit", dropConferenceParticipant = "drop",
  }
  for method, action in pairs(requests) do
    define_rest(method, "POST", function(p)
      return session_path(p, "/participants/" .. urlencode(value(p, "participantId")) .. "/" .. action)
    end, function() return {} end)
  end

  define_rest("inviteToConferenceCall", "POST", function(p) return session_path(p, "/invitations") end,
    function(p) return { userId = value(p, "userId"), destinationUri = value(p, "destinationUri") } end)

  define_rest("migrateToConferenceCall", "POST", function(p) return session_path(p, "/migrations") end,
    function(p) return { callID = value(p, "callID") } end)

  pal.monitorConference = function(a, t, p)
    local token = value(p, "meetingToken") or value(p, "sessionKey") or ""
    if monitors.conf[token] ~= nil then stop_monitor(a, t, monitors.conf[token]) end
    monitors.conf[token] = t
    run_monitor(a, t, "conferences", { sessionKey = value(p, "sessionKey") or "", meetingId = value(p, "meetingId") or "" },
      "MonitorRestart")
  end

  pal.stopConferenceMonitor = function(a, t, p)
    local token = value(p, "meetingToken") or ""
    local mon = monitors.conf[token]
    monitors.conf[token] = nil
    stop_monitor(a, t, mon)
    finish(a, t, 0)
  end

  on_detach(function(a, t)
    monitors.gsm = nil
    monitors.conf = {}
  end)
end
