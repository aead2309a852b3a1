/*
 * A plain box around one font request.
 */
package holders

import requests.FontRequest

class RequestHolder(val request: FontRequest)
